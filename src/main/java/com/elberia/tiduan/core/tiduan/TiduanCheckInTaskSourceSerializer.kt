/*
 * Configures the shared base serializer for TiduanCheckInTaskSource with its serial name, the wire
 * strings "manual" and "plan", and unknown as the fallback.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TiduanCheckInTaskSourceSerializer : TiduanUnknownEnumSerializer<TiduanCheckInTaskSource>(
    name = "TiduanCheckInTaskSource",
    knownValues = mapOf(
        "manual" to TiduanCheckInTaskSource.manual,
        "plan" to TiduanCheckInTaskSource.plan,
    ),
    unknownValue = TiduanCheckInTaskSource.unknown,
)
