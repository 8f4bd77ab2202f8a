/*
 * Starts a WeChat login from an authorization state: it picks a trimmed app id, creates and
 * registers the SDK API object, sends a SendAuth request carrying the server-provided scope and
 * state, and then suspends on WeChatAuthCoordinator until a callback, a timeout or a newer request
 * completes it. The coordinator deferred is obtained before sendReq and abandoned if sending
 * fails, so no pending entry outlives a request that never left the app.
 */
package com.elberia.tiduan.core.wechat

import android.content.Context
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.elberia.tiduan.core.auth.WeChatAuthStateResponse
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AndroidWeChatAuthLauncher @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val coordinator: WeChatAuthCoordinator,
) : WeChatAuthLauncher {
    override suspend fun authorize(state: WeChatAuthStateResponse): WeChatAuthorizationResult {
        // Whitespace around wechatAppId is trimmed off before the id is used for logging,
        // registration and the request.
        val appId = normalizedOrNull(state.wechatAppId)
            ?: normalizedOrNull("")
            ?: return WeChatAuthorizationResult.MissingAppId

        Log.d(LogTag, "Starting WeChat auth appId=${appId.maskedForLog()} package=${appContext.packageName}")
        val api = WXAPIFactory.createWXAPI(appContext, appId, true)
        // The install check comes first: registering fails whenever WeChat is absent.
        if (!api.isWXAppInstalled) {
            Log.w(LogTag, "WeChat is not installed.")
            return WeChatAuthorizationResult.WeChatNotInstalled
        }
        if (!api.registerApp(appId)) {
            Log.w(LogTag, "registerApp failed appId=${appId.maskedForLog()} package=${appContext.packageName}")
            return WeChatAuthorizationResult.ConfigurationError("Failed to register the WeChat app id.")
        }

        // Obtained before sendReq so the pending entry already exists by the time WeChat's
        // response can be routed to the coordinator.
        val deferred = coordinator.beginAuthorization(appId)
        val request = SendAuth.Req().apply {
            scope = state.scope
            this.state = state.state
        }
        val didSend = api.sendReq(request)
        if (!didSend) {
            coordinator.abandonAuthorization(deferred)
            Log.w(LogTag, "sendReq failed appId=${appId.maskedForLog()} package=${appContext.packageName}")
            return WeChatAuthorizationResult.SendRequestFailed
        }

        Log.d(LogTag, "sendReq succeeded; waiting for WeChat callback.")
        return coordinator.awaitAuthorizationResult(deferred)
    }

    private fun normalizedOrNull(value: String): String? {
        return value.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Keeps the first and last four characters, e.g. "wx1234567890" logs as "wx12...7890"; ids of
     * six characters or fewer become "***".
     */
    private fun String.maskedForLog(): String {
        if (length <= 6) return "***"
        return "${take(4)}...${takeLast(4)}"
    }

    private companion object {
        const val LogTag = "TiduanWeChatAuth"
    }
}
