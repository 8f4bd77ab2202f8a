/*
 * Holds one subscription plan as received from serialized data, with its SKUs, tier, scope and
 * period.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * Only durationMonths has a default, so input lacking it still decodes.
 */
@Serializable
data class TiduanSubscriptionPlanView(
    val displayName: String,
    val durationMonths: Int? = null,
    val id: String,
    val period: TiduanSubscriptionPeriod,
    val scope: TiduanSubscriptionScope,
    val skus: List<TiduanSubscriptionSkuView>,
    val tier: TiduanSubscriptionTier,
)
