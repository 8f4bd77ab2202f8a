/*
 * Holds one subscription purchase intent as an immutable value with price, order, plan, provider
 * product and target, encoded and decoded with kotlinx.serialization.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only apple has a default, so decoding fails when any other key is missing.
 */
@Serializable
data class TiduanSubscriptionPurchaseIntentView(
    val apple: JsonObject? = null,
    val amountMinor: Int,
    val currency: String,
    val order: BillingOrderView,
    val plan: TiduanSubscriptionPlanView,
    val pricingAuthority: TiduanSubscriptionPricingAuthority,
    val provider: BillingProvider,
    val providerProductId: String,
    val purchaseId: String,
    val purchaseMode: TiduanSubscriptionPurchaseMode,
    val targetId: String,
    val targetType: TiduanSubscriptionScope
)
