/*
 * Serializable data holder for a project's id, name, comparison direction and optional result
 * unit.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInTaskScoreStatisticsProjectView(
    @Serializable(with = TiduanCompareDirectionSerializer::class)
    val compareDirection: TiduanCompareDirection,
    val id: String,
    val name: String,
    val resultUnit: TiduanCheckInTaskScoreStatisticsResultUnitView?,
)
