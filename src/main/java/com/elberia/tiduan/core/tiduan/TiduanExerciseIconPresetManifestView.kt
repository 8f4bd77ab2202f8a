/*
 * Serializable holder for icon presets plus an optional timestamp, null when absent.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanExerciseIconPresetManifestView(
    val icons: List<TiduanExerciseIconPresetView>,
    val updatedAt: String? = null,
)
