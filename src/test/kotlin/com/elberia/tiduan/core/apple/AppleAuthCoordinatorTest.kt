/*
 * Tests that the Apple sign-in coordinator resolves a pending authorization from the callback URL
 * it is given, and that the request factory accepts only usable inputs. Each flow test first calls
 * beginAuthorization with the request's state and nonce to get a pending result. It then passes a
 * callback URL to completeFromCallback and reads the result at once, with no waiting, so
 * completion must happen inside that call. The tests cover a matching state, a forged or missing
 * state, and an error carried in the fragment.
 */
package com.elberia.tiduan.core.apple

import android.app.Application
import com.elberia.tiduan.core.di.StorageModule
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppleAuthCoordinatorTest {
    private val coordinator = AppleAuthCoordinator(StorageModule.provideJson())
    /**
     * build returns null for input it refuses, as the last test shows, so the !! asserts that
     * these two values are accepted.
     */
    private val request = AppleAuthRequestFactory.build(
        clientId = "com.example.service",
        redirectUri = "https://app.example/app/tiduan/apple-auth",
    )!!
    private val callback = "https://app.example/app/tiduan/apple-auth"

    @Test
    fun callbackCarryingTheRequestStateSignsIn() {
        // State and nonce must sit next to each other in the query, state first.
        assertTrue(request.authorizationUrl.contains("state=${request.state}&nonce=${request.nonce}"))
        val pending = coordinator.beginAuthorization(state = request.state, nonce = request.nonce)
        // The user JSON is URL-encoded because it travels as a query parameter of the callback.
        val user = URLEncoder.encode("""{"email":"a@b.c","name":{"firstName":"Li"}}""", "UTF-8")

        coordinator.completeFromCallback("$callback?code=c1&id_token=t1&state=${request.state}&user=$user")

        val result = pending.getCompleted() as AppleAuthorizationResult.Success
        assertEquals("c1", result.authorizationCode)
        assertEquals("t1", result.idToken)
        // The callback carries no nonce, so the nonce in the result can only come from the earlier
        // beginAuthorization call.
        assertEquals(request.nonce, result.nonce)
        assertEquals("a@b.c", result.user?.email)
        assertEquals("Li", result.user?.name?.firstName)
    }

    @Test
    fun callbackWithAnotherOrNoStateIsRefused() {
        // Two cases share one expected failure: a state that differs from the request's, and no
        // state at all.
        listOf("$callback?code=c1&id_token=t1&state=forged", "$callback?code=c1&id_token=t1").forEach { url ->
            val pending = coordinator.beginAuthorization(state = request.state, nonce = request.nonce)
            coordinator.completeFromCallback(url)
            assertEquals(
                AppleAuthorizationResult.Failed("Apple authorization state did not match."),
                pending.getCompleted(),
            )
        }
    }

    @Test
    fun userCancelIsReportedEvenWithoutState() {
        val pending = coordinator.beginAuthorization(state = request.state, nonce = request.nonce)
        // The error sits in the fragment after '#' rather than the query and has no state, yet it
        // yields Cancelled instead of the state-mismatch failure.
        coordinator.completeFromCallback("$callback#error=user_cancelled")
        assertEquals(AppleAuthorizationResult.Cancelled, pending.getCompleted())
    }

    @Test
    fun requestNeedsAnHttpsReturnAddress() {
        // An http return address is refused, and so is a blank client id on the next line.
        assertNull(AppleAuthRequestFactory.build("svc", "http://app.example/apple-auth"))
        assertNull(AppleAuthRequestFactory.build(" ", "https://app.example/apple-auth"))
        assertNotNull(AppleAuthRequestFactory.build("svc", "https://app.example/apple-auth"))
    }
}
