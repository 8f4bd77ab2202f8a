/*
 * Billing payment providers, decoded via BillingProviderSerializer, plus an unknown entry.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = BillingProviderSerializer::class)
enum class BillingProvider {
    apple,
    wechat,
    alipay,
    unknown
}
