/*
 * Holds frame counts and the largest gaps in milliseconds for camera frames that recognition
 * delivered, output or throttled.
 */
package com.elberia.tiduan.feature.home

data class TiduanCameraRecognitionFrameMetrics(
    val deliveredFrameCount: Int,
    val maxDeliveredFrameGapMs: Double,
    val maxOutputFrameGapMs: Double,
    val outputFrameCount: Int,
    val throttledFrameCount: Int,
) {
    companion object {
        /**
         * The starting value, with every counter and gap at zero.
         */
        val Empty = TiduanCameraRecognitionFrameMetrics(
            deliveredFrameCount = 0,
            maxDeliveredFrameGapMs = 0.0,
            maxOutputFrameGapMs = 0.0,
            outputFrameCount = 0,
            throttledFrameCount = 0,
        )
    }
}
