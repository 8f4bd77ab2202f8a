/*
 * One keypoint position with its detection confidence.
 */
package com.elberia.tiduan.core.recognition.jumprope

data class TiduanPosePoint(
    val confidence: Double,
    val x: Double,
    val y: Double
) {
    /**
     * Fails on NaN or infinite coordinates; the threshold is inclusive.
     */
    fun isReliable(minimumConfidence: Double): Boolean {
        return x.isFinite() && y.isFinite() && confidence >= minimumConfidence
    }
}
