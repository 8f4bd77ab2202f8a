/*
 * Serializable prepay result: a billing order, string pay parameters, a purchase id, and a
 * provider encoded through BillingProviderSerializer.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanSubscriptionPrepayView(
    val order: BillingOrderView,
    val payParams: Map<String, String>,
    @Serializable(with = BillingProviderSerializer::class)
    val provider: BillingProvider,
    val purchaseId: String
)
