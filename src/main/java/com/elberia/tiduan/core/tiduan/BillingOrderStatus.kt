/*
 * Billing order states decoded via BillingOrderStatusSerializer, plus an unmapped unknown entry.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = BillingOrderStatusSerializer::class)
enum class BillingOrderStatus {
    created,
    pending_payment,
    paid,
    closed,
    failed,
    refunded,
    partially_refunded,
    unknown
}
