/*
 * Serializable snapshot of one entitlement: its status, tier, target and validity window, plus a
 * free-form JSON source summary.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Status, targetType and tier go through dedicated serializers; omitted optional fields decode to
 * an empty object or null.
 */
@Serializable
data class TiduanEntitlementView(
    val computedAt: String,
    val id: String,
    val sourceSummary: JsonObject = JsonObject(emptyMap()),
    @Serializable(with = TiduanEntitlementStatusSerializer::class)
    val status: TiduanEntitlementStatus,
    val targetId: String,
    val targetName: String? = null,
    @Serializable(with = TiduanSubscriptionScopeSerializer::class)
    val targetType: TiduanSubscriptionScope,
    @Serializable(with = TiduanSubscriptionTierSerializer::class)
    val tier: TiduanSubscriptionTier,
    val validFrom: String,
    val validUntil: String? = null,
)
