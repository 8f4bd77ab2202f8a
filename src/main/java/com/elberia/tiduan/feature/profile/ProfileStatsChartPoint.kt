package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import java.util.Date

/**
 * Internal counterpart of ProfileStatsChartPointPresentation, with the same fields in the same
 * order.
 */
internal data class ProfileStatsChartPoint(
    val bucketIndex: Int,
    val isBucketBest: Boolean,
    val record: TiduanExerciseRecordView,
    val recordedAt: Date,
    val score: Double,
)
