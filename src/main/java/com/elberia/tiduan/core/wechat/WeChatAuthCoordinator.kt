/*
 * Holds at most one pending WeChat authorization and hands its result to the coroutine waiting for
 * it. A launcher calls beginAuthorization, sends its request, then awaitAuthorizationResult; a
 * callback handler completes the entry through completeFromResponse or completeError, while a
 * timeout, abandonAuthorization or a newer begin ends it otherwise. The pending slot is read and
 * replaced only under lock, and deferreds are completed outside it.
 */
package com.elberia.tiduan.core.wechat

import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

@Singleton
class WeChatAuthCoordinator @Inject constructor() {
    /**
     * Null whenever no authorization is in flight; complete() empties it on each use, so a second
     * callback for the same request finds nothing and is dropped.
     */
    private var pendingAuthorization: PendingAuthorization? = null
    private val lock = Any()

    fun beginAuthorization(appId: String): CompletableDeferred<WeChatAuthorizationResult> {
        val deferred = CompletableDeferred<WeChatAuthorizationResult>()
        val previous = synchronized(lock) {
            val oldPending = pendingAuthorization
            pendingAuthorization = PendingAuthorization(appId, deferred)
            oldPending
        }
        // Done after leaving the lock; the older caller's await then returns this replacement
        // error instead of waiting out its timeout.
        previous?.deferred?.complete(
            WeChatAuthorizationResult.ConfigurationError(
                "WeChat authorization was replaced by a newer request.",
            ),
        )
        return deferred
    }

    /**
     * Reports the app id of the pending request, or null once it has been completed, cleared or
     * was never begun.
     */
    fun currentAppId(): String? {
        return synchronized(lock) { pendingAuthorization }?.appId
    }

    suspend fun awaitAuthorizationResult(
        deferred: CompletableDeferred<WeChatAuthorizationResult>,
        timeoutMillis: Long = AUTHORIZATION_TIMEOUT_MILLIS,
    ): WeChatAuthorizationResult {
        return try {
            // A timeout cancels only the wait; the deferred itself is left uncompleted and the
            // pending slot is cleared in finally.
            withTimeout(timeoutMillis) {
                deferred.await()
            }
        } catch (_: TimeoutCancellationException) {
            Log.w(LogTag, "Timed out waiting for WeChat authorization callback.")
            WeChatAuthorizationResult.ConfigurationError(
                "Timed out waiting for WeChat authorization callback.",
            )
        } finally {
            // Runs on success, timeout and cancellation of the caller alike, but clears the slot
            // only if it still holds this deferred, so an older waiter finishing late cannot
            // remove a newer request.
            clearPending(deferred)
        }
    }

    fun abandonAuthorization(deferred: CompletableDeferred<WeChatAuthorizationResult>) {
        clearPending(deferred)
    }

    /**
     * ERR_OK with a blank code is reported as a CallbackError whose errorCode is the success code
     * itself; other non-cancel codes keep errStr only when it is not blank, otherwise the message
     * is null.
     */
    fun completeFromResponse(response: SendAuth.Resp) {
        when (response.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                val code = response.code.orEmpty()
                if (code.isBlank()) {
                    Log.w(LogTag, "WeChat callback succeeded without an authorization code.")
                    complete(
                        WeChatAuthorizationResult.CallbackError(
                            errorCode = response.errCode,
                            errorMessage = "WeChat returned an empty authorization code.",
                        ),
                    )
                } else {
                    Log.d(LogTag, "WeChat callback succeeded.")
                    complete(
                        WeChatAuthorizationResult.Success(
                            code = code,
                            state = response.state.orEmpty(),
                        ),
                    )
                }
            }

            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Log.d(LogTag, "WeChat authorization was cancelled by the user.")
                complete(WeChatAuthorizationResult.Cancelled)
            }

            else -> {
                Log.w(
                    LogTag,
                    "WeChat callback failed errCode=${response.errCode} errStr=${response.errStr.orEmpty()}",
                )
                complete(
                    WeChatAuthorizationResult.CallbackError(
                        errorCode = response.errCode,
                        errorMessage = response.errStr?.takeIf { it.isNotBlank() },
                    ),
                )
            }
        }
    }

    fun completeError(
        errorCode: Int,
        errorMessage: String? = null,
    ) {
        Log.w(
            LogTag,
            "WeChat callback handling failed errCode=$errorCode errorMessage=${errorMessage.orEmpty()}",
        )
        complete(
            WeChatAuthorizationResult.CallbackError(
                errorCode = errorCode,
                errorMessage = errorMessage,
            ),
        )
    }

    private fun clearPending(deferred: CompletableDeferred<WeChatAuthorizationResult>) {
        synchronized(lock) {
            if (pendingAuthorization?.deferred === deferred) {
                pendingAuthorization = null
            }
        }
    }

    /**
     * Completes whichever authorization is pending, with no check of appId or deferred identity;
     * with nothing pending the result is discarded.
     */
    private fun complete(result: WeChatAuthorizationResult) {
        val deferred = synchronized(lock) {
            val active = pendingAuthorization
            pendingAuthorization = null
            active?.deferred
        }
        deferred?.complete(result)
    }

    private data class PendingAuthorization(
        val appId: String,
        val deferred: CompletableDeferred<WeChatAuthorizationResult>,
    )

    private companion object {
        const val AUTHORIZATION_TIMEOUT_MILLIS = 60_000L
        const val LogTag = "TiduanWeChatAuth"
    }
}
