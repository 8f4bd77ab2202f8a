/*
 * Subscription tier enum, serialized through TiduanSubscriptionTierSerializer instead of the
 * default enum handling.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanSubscriptionTierSerializer::class)
enum class TiduanSubscriptionTier {
    vip,
    unknown
}
