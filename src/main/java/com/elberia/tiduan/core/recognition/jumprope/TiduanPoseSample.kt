/*
 * Holds one timestamped frame of optional body keypoints, any of which may be missing, and picks
 * out those passing a confidence threshold.
 */
package com.elberia.tiduan.core.recognition.jumprope

data class TiduanPoseSample(
    val leftAnkle: TiduanPosePoint?,
    val leftHip: TiduanPosePoint?,
    val leftKnee: TiduanPosePoint?,
    val leftShoulder: TiduanPosePoint?,
    val nose: TiduanPosePoint?,
    val rightAnkle: TiduanPosePoint?,
    val rightHip: TiduanPosePoint?,
    val rightKnee: TiduanPosePoint?,
    val rightShoulder: TiduanPosePoint?,
    val timestampMs: Double
) {
    // Present body keypoints; the nose is not included.
    val keypoints: List<TiduanPosePoint>
        get() = listOfNotNull(
            leftShoulder,
            rightShoulder,
            leftHip,
            rightHip,
            leftKnee,
            rightKnee,
            leftAnkle,
            rightAnkle
        )

    /**
     * Keeps the order shoulders, hips, knees, ankles, left before right; empty when nothing is
     * present or reliable.
     */
    fun reliableKeypoints(minimumConfidence: Double): List<TiduanPosePoint> {
        return keypoints.filter { it.isReliable(minimumConfidence) }
    }

    companion object {
        /**
         * Every point is null, so reliableKeypoints yields an empty list.
         */
        fun empty(timestampMs: Double): TiduanPoseSample {
            return TiduanPoseSample(null, null, null, null, null, null, null, null, null, timestampMs)
        }
    }
}
