/*
 * Carries a subscription purchase request as a serializable value, with each non-string field
 * encoded by its own custom serializer.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * No property has a default, so default decoding needs every key to be present, including
 * targetTeamId even when it is null.
 */
@Serializable
data class TiduanSubscriptionPurchaseIntentInput(
    @Serializable(with = TiduanSubscriptionPeriodSerializer::class)
    val period: TiduanSubscriptionPeriod,
    @Serializable(with = TiduanSubscriptionPlatformSerializer::class)
    val platform: TiduanSubscriptionPlatform,
    @Serializable(with = BillingProviderSerializer::class)
    val provider: BillingProvider,
    @Serializable(with = TiduanSubscriptionScopeSerializer::class)
    val scope: TiduanSubscriptionScope,
    val targetTeamId: String?,
    @Serializable(with = TiduanSubscriptionTierSerializer::class)
    val tier: TiduanSubscriptionTier
)
