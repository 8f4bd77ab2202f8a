/*
 * Closed set of WeChat authorization outcomes: a success carrying the callback code and state, or
 * one of several failure kinds that callers can match exhaustively.
 */
package com.elberia.tiduan.core.wechat

sealed interface WeChatAuthorizationResult {
    data class Success(
        val code: String,
        val state: String
    ) : WeChatAuthorizationResult

    data object Cancelled : WeChatAuthorizationResult

    data object SendRequestFailed : WeChatAuthorizationResult

    data object WeChatNotInstalled : WeChatAuthorizationResult

    data object MissingAppId : WeChatAuthorizationResult

    data class ConfigurationError(val message: String) : WeChatAuthorizationResult

    /**
     * Error reported through the SDK callback; the entry activity passes a blank error string as
     * null.
     */
    data class CallbackError(
        val errorCode: Int,
        val errorMessage: String? = null
    ) : WeChatAuthorizationResult
}
