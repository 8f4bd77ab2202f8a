/*
 * Bundles what a stats detail view shows for one project: the chosen period, that period's
 * records, optional formatted best and average texts, trend lock state and an optional variant.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

data class TiduanHomeStatsDetailPresentation(
    val bestText: String?,
    val isTrendLocked: Boolean,
    val period: TiduanHomeStatsPeriod,
    val periodAverageText: String?,
    val periodBestText: String?,
    val periodRecords: List<TiduanExerciseRecordView>,
    val project: TiduanExerciseProjectView,
    val selectedVariant: TiduanExerciseProjectVariantView?
)
