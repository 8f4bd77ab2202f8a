/*
 * Immutable value pairing Int event counts with Double worst-case durations for jump-rope
 * recognition, compared and copied as a data class.
 */
package com.elberia.tiduan.core.recognition.jumprope

data class TiduanJumpRopePerformanceMetrics(
    val droppedAudioCueCount: Int,
    val maxBackgroundProcessingDurationMs: Double,
    val maxMainDeliveryLagMs: Double,
    val maxRecognitionFrameGapMs: Double,
    val maxVisionDurationMs: Double,
    val recognitionFrameCount: Int,
    val slowVisionFrameCount: Int,
    val throttledFrameCount: Int,
)
