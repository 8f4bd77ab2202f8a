/*
 * Pairs a ProfileStatsPeriod with the start and end dates that bound it.
 */
package com.elberia.tiduan.feature.profile

import java.util.Date

data class ProfileStatsBucket(
    val endDate: Date,
    val period: ProfileStatsPeriod,
    val startDate: Date,
)
