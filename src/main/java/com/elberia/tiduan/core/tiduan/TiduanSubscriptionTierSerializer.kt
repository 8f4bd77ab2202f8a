/*
 * Configures TiduanUnknownEnumSerializer for tiers: "vip" is the only mapped string, and unknown
 * is passed as the final argument.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TiduanSubscriptionTierSerializer : TiduanUnknownEnumSerializer<TiduanSubscriptionTier>(
    "TiduanSubscriptionTier",
    mapOf("vip" to TiduanSubscriptionTier.vip),
    TiduanSubscriptionTier.unknown
)
