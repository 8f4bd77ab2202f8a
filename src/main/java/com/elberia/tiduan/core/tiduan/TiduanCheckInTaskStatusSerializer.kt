/*
 * Configures the shared base serializer for TiduanCheckInTaskStatus with its serial name, the wire
 * strings "active" and "ended", and unknown as the fallback.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TiduanCheckInTaskStatusSerializer : TiduanUnknownEnumSerializer<TiduanCheckInTaskStatus>(
    name = "TiduanCheckInTaskStatus",
    knownValues = mapOf(
        "active" to TiduanCheckInTaskStatus.active,
        "ended" to TiduanCheckInTaskStatus.ended,
    ),
    unknownValue = TiduanCheckInTaskStatus.unknown,
)
