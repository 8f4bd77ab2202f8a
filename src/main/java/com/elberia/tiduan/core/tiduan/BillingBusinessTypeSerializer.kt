/*
 * Maps the wire string "subscription" to its constant, and passes unknown separately as
 * unknownValue rather than as a map key.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object BillingBusinessTypeSerializer : TiduanUnknownEnumSerializer<BillingBusinessType>(
    serialName = "BillingBusinessType",
    knownValues = mapOf("subscription" to BillingBusinessType.subscription),
    unknownValue = BillingBusinessType.unknown
)
