/*
 * Maps each WeChat payment result to a fixed Chinese message for display; configuration and
 * callback errors reuse their own text, with a default when the callback carries none.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.wechat.WeChatPaymentResult

internal fun WeChatPaymentResult.userFacingMessage(): String {
    return when (this) {
        is WeChatPaymentResult.ConfigurationError -> message
        is WeChatPaymentResult.CallbackError -> errorMessage ?: "微信支付未完成，请稍后重试。"
        WeChatPaymentResult.Cancelled -> "微信支付已取消。"
        WeChatPaymentResult.MissingAppId -> "微信支付配置缺少 App ID。"
        WeChatPaymentResult.SendRequestFailed -> "无法唤起微信支付，请稍后重试。"
        WeChatPaymentResult.Success -> "微信支付已完成。"
        WeChatPaymentResult.WeChatNotInstalled -> "未安装微信，无法使用微信支付。"
    }
}
