/*
 * Holds one grid week: its seven day cells and optional month label.
 */
package com.elberia.tiduan.feature.home

import java.util.Date

data class TiduanHomeActivityWeek(
    val weekStartDate: Date,
    val weekStartDateString: String,
    val monthLabel: String?,
    val days: List<TiduanHomeActivityDay>
)
