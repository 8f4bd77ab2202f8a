/*
 * Serializable line for one score average, in which the display text, value and base may each be
 * null.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInTaskScoreAverageLineView(
    val displayText: String?,
    val label: String,
    @Serializable(with = TiduanCheckInScoreAverageScopeSerializer::class)
    val scope: TiduanCheckInScoreAverageScope,
    val value: Double?,
    val valueBase: String?,
)
