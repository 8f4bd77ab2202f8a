/*
 * Maps only the wire string "tiduan" to BillingProductArea.tiduan, with unknown given as the
 * separate unknownValue argument.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object BillingProductAreaSerializer : TiduanUnknownEnumSerializer<BillingProductArea>(
    serialName = "BillingProductArea",
    knownValues = mapOf("tiduan" to BillingProductArea.tiduan),
    unknownValue = BillingProductArea.unknown
)
