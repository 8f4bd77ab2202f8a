/*
 * One day of home activity, with its date, record count, intensity and calendar flags.
 */
package com.elberia.tiduan.feature.home

import java.util.Date

data class TiduanHomeActivityDay(
    val date: Date,
    val localDateString: String,
    val recordCount: Int,
    val intensity: TiduanHomeActivityIntensity,
    val isToday: Boolean,
    val isWeekend: Boolean,
) {
    /**
     * Days with no records can't be selected.
     */
    val isSelectable: Boolean
        get() = recordCount > 0
}
