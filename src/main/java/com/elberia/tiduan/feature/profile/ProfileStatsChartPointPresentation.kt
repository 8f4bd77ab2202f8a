/*
 * Public value holder for one chart point, with the same five fields in the same order as
 * ProfileStatsChartPoint.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import java.util.Date

data class ProfileStatsChartPointPresentation(
    val bucketIndex: Int,
    val isBucketBest: Boolean,
    val record: TiduanExerciseRecordView,
    val recordedAt: Date,
    val score: Double,
)
