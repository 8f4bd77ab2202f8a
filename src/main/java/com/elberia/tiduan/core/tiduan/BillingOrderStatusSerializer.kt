/*
 * Declares the table of wire strings and BillingOrderStatus constants that
 * TiduanUnknownEnumSerializer is built with.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

/**
 * Keys match the constant names exactly, so a new BillingOrderStatus constant needs its own entry
 * here, while unknown stays out as the separate unknownValue argument.
 */
object BillingOrderStatusSerializer : TiduanUnknownEnumSerializer<BillingOrderStatus>(
    serialName = "BillingOrderStatus",
    knownValues = mapOf(
        "created" to BillingOrderStatus.created,
        "pending_payment" to BillingOrderStatus.pending_payment,
        "paid" to BillingOrderStatus.paid,
        "closed" to BillingOrderStatus.closed,
        "failed" to BillingOrderStatus.failed,
        "refunded" to BillingOrderStatus.refunded,
        "partially_refunded" to BillingOrderStatus.partially_refunded
    ),
    unknownValue = BillingOrderStatus.unknown
)
