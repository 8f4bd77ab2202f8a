/*
 * Holds a check-in detail date as separate integer year, month and day.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamCheckInDetailDateParts(
    val year: Int,
    val month: Int,
    val day: Int
)
