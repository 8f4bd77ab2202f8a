/*
 * Starts a WeChat payment for a subscription prepay and suspends until its outcome.
 */
package com.elberia.tiduan.core.wechat

import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPrepayView

interface WeChatPayLauncher {
    suspend fun pay(prepay: TiduanSubscriptionPrepayView): WeChatPaymentResult
}
