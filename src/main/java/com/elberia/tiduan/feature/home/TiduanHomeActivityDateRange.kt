package com.elberia.tiduan.feature.home

import java.util.Date

/**
 * The first and last instant of the activity calendar, both inclusive.
 */
data class DateRange(
    val start: Date,
    val end: Date,
)
