/*
 * Launches a WeChat Pay request from a subscription prepay view: it reads seven required fields
 * from payParams, creates and registers the SDK API object, sends a PayReq built from those
 * fields, and suspends on WeChatPayCoordinator for the outcome. All field checks run before any
 * SDK call, so a prepay with a missing field never reaches WeChat. On a send failure the
 * coordinator deferred is released through abandonPayment and the call returns SendRequestFailed
 * without waiting.
 */
package com.elberia.tiduan.core.wechat

import android.content.Context
import android.util.Log
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPrepayView
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AndroidWeChatPayLauncher @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val coordinator: WeChatPayCoordinator,
) : WeChatPayLauncher {
    override suspend fun pay(prepay: TiduanSubscriptionPrepayView): WeChatPaymentResult {
        val payParams = prepay.payParams
        val appId = payParams.requiredPayParam("appId")
            ?: normalizedOrNull("")
            ?: return WeChatPaymentResult.MissingAppId
        // Fields are checked in a fixed order and the first absent one decides the error, e.g. a
        // map lacking both prepayId and sign reports only "Missing WeChat pay prepayId."
        val partnerId = payParams.requiredPayParam("partnerId")
            ?: return WeChatPaymentResult.ConfigurationError("Missing WeChat pay partnerId.")
        val prepayId = payParams.requiredPayParam("prepayId")
            ?: return WeChatPaymentResult.ConfigurationError("Missing WeChat pay prepayId.")
        val packageValue = payParams.requiredPayParam("packageValue")
            ?: return WeChatPaymentResult.ConfigurationError("Missing WeChat pay packageValue.")
        val nonceStr = payParams.requiredPayParam("nonceStr")
            ?: return WeChatPaymentResult.ConfigurationError("Missing WeChat pay nonceStr.")
        val timeStamp = payParams.requiredPayParam("timeStamp")
            ?: return WeChatPaymentResult.ConfigurationError("Missing WeChat pay timeStamp.")
        val sign = payParams.requiredPayParam("sign")
            ?: return WeChatPaymentResult.ConfigurationError("Missing WeChat pay sign.")

        Log.d(LogTag, "Starting WeChat pay appId=${appId.maskedForLog()} package=${appContext.packageName}")
        val api = WXAPIFactory.createWXAPI(appContext, appId, true)
        if (!api.isWXAppInstalled) {
            Log.w(LogTag, "WeChat is not installed.")
            return WeChatPaymentResult.WeChatNotInstalled
        }
        if (!api.registerApp(appId)) {
            Log.w(LogTag, "registerApp failed appId=${appId.maskedForLog()} package=${appContext.packageName}")
            return WeChatPaymentResult.ConfigurationError("Failed to register the WeChat app id.")
        }

        // Taken before sendReq, so the deferred exists before WeChat can answer; it is passed back
        // to abandonPayment or awaitPaymentResult below.
        val deferred = coordinator.beginPayment(appId)
        // Every field is the trimmed value returned by requiredPayParam, not the raw map entry, so
        // surrounding whitespace from the server never goes into the PayReq.
        val request = PayReq().apply {
            this.appId = appId
            this.partnerId = partnerId
            this.prepayId = prepayId
            this.packageValue = packageValue
            this.nonceStr = nonceStr
            this.timeStamp = timeStamp
            this.sign = sign
        }
        val didSend = api.sendReq(request)
        if (!didSend) {
            coordinator.abandonPayment(deferred)
            Log.w(LogTag, "sendReq failed appId=${appId.maskedForLog()} package=${appContext.packageName}")
            return WeChatPaymentResult.SendRequestFailed
        }

        Log.d(LogTag, "sendReq succeeded; waiting for WeChat payment callback.")
        return coordinator.awaitPaymentResult(deferred)
    }

    /**
     * Treats a missing key and a value that is blank after trimming alike as absent, e.g. a "sign"
     * of " " or no "sign" entry both yield null.
     */
    private fun Map<String, String>.requiredPayParam(key: String): String? {
        return this[key]?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun normalizedOrNull(value: String): String? {
        return value.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Ids of length seven or eight overlap in the two halves, so "abcdefg" logs as "abcd...defg".
     */
    private fun String.maskedForLog(): String {
        if (length <= 6) return "***"
        return "${take(4)}...${takeLast(4)}"
    }

    private companion object {
        const val LogTag = "TiduanWeChatPay"
    }
}
