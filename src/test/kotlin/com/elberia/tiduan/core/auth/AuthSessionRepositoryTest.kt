/*
 * Drives AuthSessionRepository.sendPhoneSignInCode through the real client against a local server
 * with two routes: device registration and send-code. The in-memory credential store starts with a
 * device id that send-code rejects with 400 phone_device_required. The repository must then
 * register a new device, save it and send the code again. Every reply sets session=s1, so the
 * cookie interceptor's merge into the stored header can be checked. repository() has to run before
 * each call, because it registers the routes, starts the server and sets the base URL property
 * before the client is built.
 */
package com.elberia.tiduan.core.auth

import android.app.Application
import com.elberia.tiduan.core.di.NetworkModule
import com.elberia.tiduan.core.di.StorageModule
import com.elberia.tiduan.core.network.AuthSessionCookieInterceptor
import com.elberia.tiduan.core.network.MobileClientHeaderInterceptor
import com.elberia.tiduan.core.network.TiduanApiErrorInterceptor
import com.elberia.tiduan.core.session.SessionCredentialStore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The server side is a local stand-in (the JDK's HttpServer); the app side is the real client that
 * NetworkModule builds, pointed at it through the tiduan.api.baseUrl setting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthSessionRepositoryTest {
    /**
     * Port 0 lets the OS choose a free port, which is read back through server.address.port when
     * the base URL is set.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * An in-memory credential store whose fields are public, so tests can seed them and inspect
     * them afterwards.
     */
    private val store = object : SessionCredentialStore {
        var cookie: String? = null
        // Seeded with the one id the send-code route refuses, which forces the re-registration
        // path.
        var deviceId: String? = "stale-device"
        override fun loadCookieHeader() = cookie
        override fun saveCookieHeader(cookieHeader: String) { cookie = cookieHeader }
        override fun clearCookieHeader() { cookie = null }
        override fun loadPhoneVerificationDeviceId() = deviceId
        override fun savePhoneVerificationDeviceId(deviceId: String) { this.deviceId = deviceId }
        override fun clearPhoneVerificationDeviceId() { deviceId = null }
    }
    /**
     * Holds one entry per send-code request, in arrival order: the device header, the platform
     * header and the raw body, joined by spaces.
     */
    private val sendCodeCalls = mutableListOf<String>()

    /**
     * Every reply sets session=s1, including the 400 error, so the saved cookie can be checked
     * whichever response came last.
     */
    private fun HttpExchange.reply(status: Int, body: String) {
        responseHeaders.add("Content-Type", "application/json")
        responseHeaders.add("Set-Cookie", "session=s1; Path=/")
        val bytes = body.toByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private fun repository(): AuthSessionRepository {
        // Any request to this path receives the id new-device; the method is not checked.
        server.createContext("/api/phone-verification/devices") { it.reply(200, """{"deviceId":"new-device"}""") }
        server.createContext("/api/auth/phone/mobile/send-code") { exchange ->
            val deviceId = exchange.requestHeaders.getFirst("x-tiduan-device-id")
            sendCodeCalls += "$deviceId ${exchange.requestHeaders.getFirst("X-Tiduan-Client-Platform")} " +
                exchange.requestBody.readBytes().decodeToString()
            // Only the seeded stale id is refused. Any other value succeeds, and so does a missing
            // header, because getFirst then returns null.
            if (deviceId == "stale-device") {
                exchange.reply(400, """{"code":"phone_device_required","error":"register again"}""")
            } else {
                // The extra key is not among the fields the test reads; decoding still has to
                // succeed with it present.
                exchange.reply(200, """{"challengeId":"ch1","dailyRemaining":4,"expiresAt":"e","resendAvailableAt":"r","extra":1}""")
            }
        }
        server.start()
        // Set after start, once the port is known, and before the Retrofit instance is built from
        // this setting.
        System.setProperty("tiduan.api.baseUrl", "http://127.0.0.1:${server.address.port}/")
        val client = NetworkModule.provideOkHttpClient(
            MobileClientHeaderInterceptor(),
            AuthSessionCookieInterceptor(store),
            TiduanApiErrorInterceptor(),
        )
        // Builds the same chain the DI module provides: the OkHttp client, then Retrofit with the
        // app's Json, then the API service.
        val api = NetworkModule.provideTiduanApiService(NetworkModule.provideRetrofit(client, StorageModule.provideJson()))
        return AuthSessionRepository(api, store)
    }

    @After
    fun tearDown() {
        // A delay of 0 stops the server at once. Clearing the property keeps this server's address
        // out of later tests in the same JVM.
        server.stop(0)
        System.clearProperty("tiduan.api.baseUrl")
    }

    @Test
    fun rejectedDeviceIsReplacedAndTheCodeIsSentOnceMore() = runBlocking {
        // Takes a leading space, +86 and dashes; the recorded bodies show 13800000000, so the
        // number is normalized before it is sent.
        val response = repository().sendPhoneSignInCode(" +86 138-0000-0000")

        assertEquals("ch1", response.challengeId)
        // Exactly two sends, first with the stale id and then with new-device. The android
        // platform value is added by the client's header interceptor.
        assertEquals(
            listOf(
                """stale-device android {"phoneNumber":"13800000000"}""",
                """new-device android {"phoneNumber":"13800000000"}""",
            ),
            sendCodeCalls,
        )
        assertEquals("new-device", store.deviceId)
        // The stored header keeps only name=value; the Path=/ attribute from Set-Cookie is
        // dropped.
        assertEquals("session=s1", store.cookie)
    }

    @Test
    fun cookiesSetByAResponseJoinTheStoredOnesByName() = runBlocking {
        // With two cookies stored, the response's session=s1 replaces session=s0 in place, and
        // lang=zh keeps its first position.
        store.cookie = "lang=zh; session=s0"
        repository().sendPhoneSignInCode("13800000000")

        assertEquals("lang=zh; session=s1", store.cookie)
    }
}
