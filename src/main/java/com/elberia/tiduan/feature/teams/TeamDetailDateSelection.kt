/*
 * Pairs a chosen date string with its integer day offset as one value.
 */
package com.elberia.tiduan.feature.teams

data class TeamDetailDateSelection(
    val dateString: String,
    val dayOffset: Int,
)
