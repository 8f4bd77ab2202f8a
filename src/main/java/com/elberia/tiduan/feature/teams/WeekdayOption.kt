/*
 * Pairs a weekday number with the string resource used as its label.
 */
package com.elberia.tiduan.feature.teams

import androidx.annotation.StringRes

internal data class WeekdayOption(
    val weekday: Int,
    @param:StringRes val labelRes: Int,
)
