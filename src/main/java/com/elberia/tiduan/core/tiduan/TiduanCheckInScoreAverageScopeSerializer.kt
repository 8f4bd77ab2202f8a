/*
 * Maps the wire strings "all", "female" and "male" to TiduanCheckInScoreAverageScope values,
 * passing unknown to the shared serializer as the fallback value.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

internal object TiduanCheckInScoreAverageScopeSerializer : TiduanUnknownEnumSerializer<TiduanCheckInScoreAverageScope>(
    "TiduanCheckInScoreAverageScope",
    mapOf("all" to TiduanCheckInScoreAverageScope.all, "female" to TiduanCheckInScoreAverageScope.female, "male" to TiduanCheckInScoreAverageScope.male),
    TiduanCheckInScoreAverageScope.unknown
)
