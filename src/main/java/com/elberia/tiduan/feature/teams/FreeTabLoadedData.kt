/*
 * Pairs a daily check-in summary with its exercise records, so both are passed along as one loaded
 * result.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInDailySummaryView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

internal data class FreeTabLoadedData(
    val dailySummary: TiduanCheckInDailySummaryView,
    val records: List<TiduanExerciseRecordView>
)
