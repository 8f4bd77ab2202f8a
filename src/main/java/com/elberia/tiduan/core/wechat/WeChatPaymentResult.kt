/*
 * Every outcome of a WeChat payment attempt; the two data classes carry a message or a callback
 * error code, and the rest carry no data.
 */
package com.elberia.tiduan.core.wechat

sealed interface WeChatPaymentResult {
    data object Success : WeChatPaymentResult
    data object Cancelled : WeChatPaymentResult
    data object WeChatNotInstalled : WeChatPaymentResult
    data object MissingAppId : WeChatPaymentResult
    data object SendRequestFailed : WeChatPaymentResult
    data class ConfigurationError(val message: String) : WeChatPaymentResult
    data class CallbackError(val errorCode: Int, val errorMessage: String?) : WeChatPaymentResult
}
