/*
 * Serializable record of one score, pairing its numeric value and base with display text and unit
 * code.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInTaskScoreStatisticsScoreView(
    val displayText: String,
    val displayUnitCode: String,
    val recordId: String,
    val recordedAt: String,
    val value: Double,
    val valueBase: String
)
