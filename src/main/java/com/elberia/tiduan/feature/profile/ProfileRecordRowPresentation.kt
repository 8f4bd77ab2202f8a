/*
 * Bundles display fields for one profile record row: optional cover media and icon preset, plus
 * title, score text and recorded-at text.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.TiduanExerciseIconPresetView

data class ProfileRecordRowPresentation(
    val coverMedia: ProfileRecordResolvedMedia?,
    val iconPreset: TiduanExerciseIconPresetView?,
    val recordedAtText: String,
    val scoreText: String,
    val title: String,
)
