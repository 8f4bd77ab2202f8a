/*
 * Serializable view of one subscription SKU: price as integer amountMinor with a currency string,
 * plus platform, pricing authority, provider and purchase mode.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanSubscriptionSkuView(
    val amountMinor: Int,
    val currency: String,
    val id: String,
    val platform: TiduanSubscriptionPlatform,
    val pricingAuthority: TiduanSubscriptionPricingAuthority,
    val provider: BillingProvider?,
    val providerProductId: String,
    val purchaseMode: TiduanSubscriptionPurchaseMode
)
