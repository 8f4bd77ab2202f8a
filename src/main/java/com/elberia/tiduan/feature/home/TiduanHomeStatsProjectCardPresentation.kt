/*
 * Immutable data class that bundles one exercise project, an optional selected variant, optional
 * best and seven-day average texts, and a seven-day record count.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView

data class TiduanHomeStatsProjectCardPresentation(
    val bestText: String?,
    val project: TiduanExerciseProjectView,
    val selectedVariant: TiduanExerciseProjectVariantView?,
    val sevenDayAverageText: String?,
    val sevenDayRecordCount: Int
)
