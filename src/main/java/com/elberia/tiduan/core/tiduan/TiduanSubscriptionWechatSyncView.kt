/*
 * Serializable record pairing a billing order with its purchase ID; the entitlement may be absent.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanSubscriptionWechatSyncView(
    val entitlement: TiduanEntitlementView? = null,
    val order: BillingOrderView,
    val purchaseId: String,
)
