/*
 * Holds one billing order as a flat serializable record, keeping timestamps as raw strings and
 * decoding the business type, product area, provider and status through their own serializers.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * Each nullable field defaults to null, so input that lacks those keys still decodes, while every
 * other field must be present.
 */
@Serializable
data class BillingOrderView(
    val amountMinor: Int,
    @Serializable(with = BillingBusinessTypeSerializer::class)
    val businessType: BillingBusinessType,
    val buyer: BillingOrderBuyerView? = null,
    val buyerUserId: String,
    val closedAt: String? = null,
    val createdAt: String,
    val currency: String,
    val expiresAt: String? = null,
    val id: String,
    val orderNo: String,
    val paidAt: String? = null,
    @Serializable(with = BillingProductAreaSerializer::class)
    val productArea: BillingProductArea,
    @Serializable(with = BillingProviderSerializer::class)
    val provider: BillingProvider,
    val providerAppId: String,
    val refundedAt: String? = null,
    @Serializable(with = BillingOrderStatusSerializer::class)
    val status: BillingOrderStatus,
    val updatedAt: String,
)
