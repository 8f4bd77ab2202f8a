/*
 * Bridges a WeChat payment request and the asynchronous callback that later reports its outcome,
 * holding at most one pending payment behind a lock. A caller starts with beginPayment, which
 * returns a deferred, then suspends in awaitPaymentResult or drops it with abandonPayment. The
 * callback side resolves whatever is pending through completeFromResponse or completeError.
 * Starting a new payment completes the previous deferred with a replacement error. Clearing only
 * removes the entry if it still holds the caller's own deferred.
 */
package com.elberia.tiduan.core.wechat

import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

@Singleton
class WeChatPayCoordinator @Inject constructor() {
    private data class PendingPayment(
        val appId: String,
        val deferred: CompletableDeferred<WeChatPaymentResult>,
    )

    private val lock = Any()
    private var pendingPayment: PendingPayment? = null

    fun beginPayment(appId: String): CompletableDeferred<WeChatPaymentResult> {
        val deferred = CompletableDeferred<WeChatPaymentResult>()
        // The swap happens under the lock, but the old deferred is completed after the lock is
        // released, so completion work never runs while holding it.
        val previous = synchronized(lock) {
            val current = pendingPayment
            pendingPayment = PendingPayment(appId = appId, deferred = deferred)
            current
        }
        previous?.deferred?.complete(
            WeChatPaymentResult.ConfigurationError("WeChat payment was replaced by a newer request."),
        )
        return deferred
    }

    fun currentAppId(): String? = synchronized(lock) {
        pendingPayment?.appId
    }

    suspend fun awaitPaymentResult(
        deferred: CompletableDeferred<WeChatPaymentResult>,
        timeoutMillis: Long = PAYMENT_TIMEOUT_MILLIS,
    ): WeChatPaymentResult {
        return try {
            // A timeout becomes a ConfigurationError result instead of an exception; other
            // cancellations still propagate, and the finally clears the entry in every case.
            withTimeout(timeoutMillis) {
                deferred.await()
            }
        } catch (_: TimeoutCancellationException) {
            Log.w(LogTag, "Timed out waiting for WeChat payment callback.")
            WeChatPaymentResult.ConfigurationError("Timed out waiting for WeChat payment callback.")
        } finally {
            clearPending(deferred)
        }
    }

    fun abandonPayment(deferred: CompletableDeferred<WeChatPaymentResult>) {
        clearPending(deferred)
    }

    fun completeFromResponse(response: PayResp) {
        // ERR_OK maps to Success, ERR_USER_CANCEL to Cancelled, and any other code to
        // CallbackError, with a blank errStr turned into null.
        when (response.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                Log.d(LogTag, "WeChat payment callback succeeded.")
                complete(WeChatPaymentResult.Success)
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Log.d(LogTag, "WeChat payment was cancelled by the user.")
                complete(WeChatPaymentResult.Cancelled)
            }
            else -> {
                Log.w(
                    LogTag,
                    "WeChat payment failed errCode=${response.errCode} errStr=${response.errStr.orEmpty()}",
                )
                complete(
                    WeChatPaymentResult.CallbackError(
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
        Log.w(LogTag, "WeChat payment callback handling failed errCode=$errorCode errorMessage=${errorMessage.orEmpty()}")
        complete(WeChatPaymentResult.CallbackError(errorCode = errorCode, errorMessage = errorMessage))
    }

    private fun clearPending(deferred: CompletableDeferred<WeChatPaymentResult>) {
        synchronized(lock) {
            // The identity check means a waiter whose deferred was already replaced by a newer
            // beginPayment leaves the newer entry untouched.
            if (pendingPayment?.deferred === deferred) {
                pendingPayment = null
            }
        }
    }

    /**
     * Takes and clears the pending entry under the lock, then completes it outside; with nothing
     * pending, the result is dropped.
     */
    private fun complete(result: WeChatPaymentResult) {
        val deferred = synchronized(lock) {
            val current = pendingPayment?.deferred
            pendingPayment = null
            current
        }
        deferred?.complete(result)
    }

    private companion object {
        const val LogTag = "TiduanWeChatPay"
        /**
         * Three minutes: 3 * 60,000 ms = 180,000 ms.
         */
        const val PAYMENT_TIMEOUT_MILLIS = 3 * 60_000L
    }
}
