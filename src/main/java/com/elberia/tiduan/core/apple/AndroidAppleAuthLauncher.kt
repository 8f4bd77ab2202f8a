/*
 * Runs Sign in with Apple in a browser and suspends until the result comes back. authorize builds
 * the request, registers its state and nonce with the shared coordinator, opens the authorization
 * URL and then waits on the coordinator. Launching tries custom tabs in a fixed list of browsers
 * first, then a custom tab in any handler, then a plain VIEW intent. If even that last launch
 * throws, the registration is abandoned and a Failed result is returned.
 */
package com.elberia.tiduan.core.apple

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AndroidAppleAuthLauncher @Inject constructor(
    @param:ApplicationContext private val appContext: Context,
    private val coordinator: AppleAuthCoordinator,
) : AppleAuthLauncher {
    /**
     * The factory returns null for a blank client id or redirect URI, or for a redirect that is
     * not https with a host. That null becomes MissingConfiguration before anything is registered.
     */
    override suspend fun authorize(): AppleAuthorizationResult {
        val request = AppleAuthRequestFactory.build(
            clientId = "YOUR_APPLE_SERVICES_ID",
            redirectUri = "https://app.example/app/tiduan/apple-auth",
        ) ?: return AppleAuthorizationResult.MissingConfiguration

        // The returned handle is what both the await call and the abandon calls below take.
        val authorization = coordinator.beginAuthorization(
            state = request.state,
            nonce = request.nonce,
        )
        // Only the final VIEW-intent launch can throw here, because the custom-tab attempts catch
        // their own exceptions.
        return try {
            launchAuthorizationUrl(Uri.parse(request.authorizationUrl))
            coordinator.awaitAuthorizationResult(authorization)
        } catch (exception: ActivityNotFoundException) {
            coordinator.abandonAuthorization(authorization)
            Log.w(LogTag, "No browser was available for Apple authorization.", exception)
            AppleAuthorizationResult.Failed("No browser was available for Apple authorization.")
        } catch (exception: SecurityException) {
            coordinator.abandonAuthorization(authorization)
            Log.w(LogTag, "Apple authorization browser launch was blocked.", exception)
            AppleAuthorizationResult.Failed("Apple authorization browser launch was blocked.")
        }
    }

    private fun launchAuthorizationUrl(authorizationUri: Uri) {
        // any stops at the first browser that launches. For example, if Chrome is missing, its
        // attempt throws ActivityNotFoundException, returns false, and the next package is tried.
        // A null package lets the system pick any custom-tab handler.
        val launchedWithCustomTab = PreferredCustomTabPackages.any { packageName ->
            tryLaunchCustomTab(authorizationUri, packageName)
        } || tryLaunchCustomTab(authorizationUri, packageName = null)

        if (!launchedWithCustomTab) {
            val fallbackIntent = Intent(Intent.ACTION_VIEW, authorizationUri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            appContext.startActivity(fallbackIntent)
        }
    }

    private fun tryLaunchCustomTab(
        authorizationUri: Uri,
        packageName: String?,
    ): Boolean {
        return try {
            val intent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
            // Same NEW_TASK requirement, because the launch uses the application context.
            intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (packageName != null) {
                intent.intent.`package` = packageName
            }
            intent.launchUrl(appContext, authorizationUri)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    private companion object {
        const val LogTag = "TiduanAppleAuth"
        val PreferredCustomTabPackages = listOf(
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "com.microsoft.emmx",
            "org.mozilla.firefox",
            "com.sec.android.app.sbrowser",
        )
    }
}
