/*
 * Immutable state for the free check-in tab: load flags, error text, daily summary and exercise
 * records.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInDailySummaryView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

data class TeamCheckInFreeTabUiState(
    val contextKey: String? = null,
    val dailySummary: TiduanCheckInDailySummaryView? = null,
    val errorMessage: String? = null,
    val hasLoaded: Boolean = false,
    val isLoading: Boolean = false,
    val records: List<TiduanExerciseRecordView> = emptyList(),
) {
    /**
     * True only once loading has finished, so a tab that was never loaded is not shown as empty.
     */
    val isEmpty: Boolean
        get() = hasLoaded && records.isEmpty()
}
