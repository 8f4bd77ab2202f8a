/*
 * Describes a clip window by its start and duration in milliseconds.
 */
package com.elberia.tiduan.feature.home

data class TiduanVideoBurnInClipRange(
    val startMs: Double,
    val durationMs: Double
)
