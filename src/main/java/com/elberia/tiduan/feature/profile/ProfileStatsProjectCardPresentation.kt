/*
 * Immutable card data that pairs one project with its records, recent records, an optional best
 * record and selected variant, and seven-day figures.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

/**
 * The seven-day average is nullable text, while the seven-day record count is always a plain
 * integer.
 */
data class ProfileStatsProjectCardPresentation(
    val bestRecord: TiduanExerciseRecordView?,
    val project: TiduanExerciseProjectView,
    val projectRecords: List<TiduanExerciseRecordView>,
    val recentRecords: List<TiduanExerciseRecordView>,
    val selectedVariant: TiduanExerciseProjectVariantView?,
    val sevenDayAverageText: String?,
    val sevenDayRecordCount: Int,
)
