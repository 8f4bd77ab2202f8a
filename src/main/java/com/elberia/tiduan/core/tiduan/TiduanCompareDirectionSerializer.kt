package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

/**
 * Keys are wire strings; unknown is passed only as unknownValue.
 */
object TiduanCompareDirectionSerializer : TiduanUnknownEnumSerializer<TiduanCompareDirection>(
    serialName = "TiduanCompareDirection",
    knownValues = mapOf(
        "higher_better" to TiduanCompareDirection.higher_better,
        "lower_better" to TiduanCompareDirection.lower_better,
    ),
    unknownValue = TiduanCompareDirection.unknown,
)
