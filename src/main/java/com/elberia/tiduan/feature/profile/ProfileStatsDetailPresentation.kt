/*
 * Immutable value holder gathering one project's stats for a period: its records, buckets, best
 * records, average text, lock flag and selected variant.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

/**
 * Generated equality covers all ten fields, so two instances match only when every list matches
 * element by element.
 */
data class ProfileStatsDetailPresentation(
    val bestRecord: TiduanExerciseRecordView?,
    val buckets: List<ProfileStatsBucket>,
    val isTrendLocked: Boolean,
    val period: ProfileStatsPeriod,
    val periodAverageText: String?,
    val periodBestRecord: TiduanExerciseRecordView?,
    val periodRecords: List<TiduanExerciseRecordView>,
    val project: TiduanExerciseProjectView,
    val records: List<TiduanExerciseRecordView>,
    val selectedVariant: TiduanExerciseProjectVariantView?,
)
