/*
 * Holds a date split into separate integer year, month and day values.
 */
package com.elberia.tiduan.feature.teams

private data class CheckInFormDateParts(
    val year: Int,
    val month: Int,
    val day: Int
)
