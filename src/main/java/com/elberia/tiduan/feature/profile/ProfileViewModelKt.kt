/*
 * Maps payment outcomes and billing providers to fixed Chinese display strings for the profile
 * screen, each through an exhaustive when with no shared state.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.wechat.WeChatPaymentResult

/**
 * A CallbackError shows a generic retry message only when its errorMessage is null, and a
 * ConfigurationError shows its own message unchanged.
 */
internal fun WeChatPaymentResult.userFacingMessage(): String {
    return when (this) {
        WeChatPaymentResult.Cancelled -> "微信支付已取消。"
        WeChatPaymentResult.MissingAppId -> "微信支付配置缺少 App ID。"
        WeChatPaymentResult.SendRequestFailed -> "无法唤起微信支付，请稍后重试。"
        WeChatPaymentResult.Success -> "微信支付已完成。"
        WeChatPaymentResult.WeChatNotInstalled -> "未安装微信，无法使用微信支付。"
        is WeChatPaymentResult.CallbackError -> this.errorMessage ?: "微信支付未完成，请稍后重试。"
        is WeChatPaymentResult.ConfigurationError -> this.message
    }
}

internal fun BillingProvider.displayName(): String {
    return when (this) {
        BillingProvider.wechat -> "微信"
        BillingProvider.alipay -> "支付宝"
        BillingProvider.apple -> "Apple"
        BillingProvider.unknown -> "未知支付方式"
    }
}
