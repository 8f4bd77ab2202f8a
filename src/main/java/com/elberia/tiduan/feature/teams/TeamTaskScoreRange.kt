/*
 * Internal value pair of lower and upper Double bounds for scores.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamTaskScoreRange(
    val lower: Double,
    val upper: Double,
)
