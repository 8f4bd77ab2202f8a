/*
 * Serializable data holder describing one unit in which results are expressed.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInTaskScoreStatisticsResultUnitView(
    val code: String,
    val decimalPlaces: Int,
    val factorToBase: String,
    val isWinDrawLoss: Boolean,
    val name: String,
)
