/*
 * Describes one calendar day cell by its date text and day number, and whether it is selected or
 * enabled.
 */
package com.elberia.tiduan.feature.teams

private data class CheckInFormCalendarDay(
    val dateString: String,
    val day: Int,
    val isSelected: Boolean,
    val isEnabled: Boolean
)
