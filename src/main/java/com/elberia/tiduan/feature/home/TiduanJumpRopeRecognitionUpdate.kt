/*
 * Pairs one jump-rope counter output with its processing time and its sample timestamp.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterOutput

data class TiduanJumpRopeRecognitionUpdate(
    val output: TiduanJumpRopeCounterOutput,
    val processedAtMs: Long,
    val sampleTimestampMs: Double
)
