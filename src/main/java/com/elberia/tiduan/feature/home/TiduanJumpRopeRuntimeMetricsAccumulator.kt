/*
 * Collects per-session performance figures for the recognition pipeline. Each processed frame
 * raises the frame count, updates the running maxima and measures the gap from the previous
 * frame's timestamp. Main-thread delivery lag is recorded on its own. snapshot combines these with
 * camera frame metrics and the dropped audio cue count without changing any state. As a data class
 * it compares and copies only the threshold, so copy() starts with zeroed counters.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopePerformanceMetrics

internal data class TiduanJumpRopeRuntimeMetricsAccumulator(
    private val slowVisionFrameThresholdMs: Double,
) {
    private var recognitionFrameCount = 0
    private var slowVisionFrameCount = 0
    /**
     * Maxima start at 0.0, so negative inputs never lower them.
     */
    private var maxVisionDurationMs = 0.0
    private var maxBackgroundProcessingDurationMs = 0.0
    private var maxMainDeliveryLagMs = 0.0
    private var maxRecognitionFrameGapMs = 0.0
    /**
     * Stays null until the first frame, so that frame records no gap.
     */
    private var lastSampleTimestampMs: Double? = null

    fun recordRecognitionFrame(
        processingDurationMs: Double,
        sampleTimestampMs: Double,
        visionDurationMs: Double,
    ) {
        recognitionFrameCount += 1
        maxBackgroundProcessingDurationMs = maxOf(maxBackgroundProcessingDurationMs, processingDurationMs)
        maxVisionDurationMs = maxOf(maxVisionDurationMs, visionDurationMs)
        // The threshold is inclusive: with a threshold of 50, a 50 ms vision pass counts as slow.
        if (visionDurationMs >= slowVisionFrameThresholdMs) {
            slowVisionFrameCount += 1
        }
        lastSampleTimestampMs?.let { previous ->
            maxRecognitionFrameGapMs = maxOf(maxRecognitionFrameGapMs, sampleTimestampMs - previous)
        }
        lastSampleTimestampMs = sampleTimestampMs
    }

    fun recordMainDeliveryLag(deliveryLagMs: Double) {
        maxMainDeliveryLagMs = maxOf(maxMainDeliveryLagMs, deliveryLagMs)
    }

    /**
     * The reported frame gap is the larger of the recognition gap and the camera's delivered-frame
     * gap; 80 and 120 give 120.
     */
    fun snapshot(
        cameraFrameMetrics: TiduanCameraRecognitionFrameMetrics,
        droppedAudioCueCount: Int,
    ): TiduanJumpRopePerformanceMetrics = TiduanJumpRopePerformanceMetrics(
        droppedAudioCueCount = droppedAudioCueCount,
        maxBackgroundProcessingDurationMs = maxBackgroundProcessingDurationMs,
        maxMainDeliveryLagMs = maxMainDeliveryLagMs,
        maxRecognitionFrameGapMs = maxOf(
            maxRecognitionFrameGapMs,
            cameraFrameMetrics.maxDeliveredFrameGapMs,
        ),
        maxVisionDurationMs = maxVisionDurationMs,
        recognitionFrameCount = recognitionFrameCount,
        slowVisionFrameCount = slowVisionFrameCount,
        throttledFrameCount = cameraFrameMetrics.throttledFrameCount,
    )
}
