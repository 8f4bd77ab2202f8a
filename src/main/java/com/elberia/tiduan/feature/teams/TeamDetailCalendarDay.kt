/*
 * Holds one calendar cell's date string, day number, and selected and enabled flags.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamDetailCalendarDay(
    val dateString: String,
    val day: Int,
    val isSelected: Boolean,
    val isEnabled: Boolean,
)
