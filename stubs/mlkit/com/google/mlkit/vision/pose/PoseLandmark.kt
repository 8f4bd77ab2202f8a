// Stand-in for ML Kit pose detection (com.google.mlkit:pose-detection-accurate), which is not
// served here. Only the members TiduanMlKitJumpRopePoseRecognizer calls.
package com.google.mlkit.vision.pose

import android.graphics.PointF

/**
 * One body point in image pixels, with the likelihood that it lies inside the frame.
 */
class PoseLandmark(
    val landmarkType: Int,
    val position: PointF,
    val inFrameLikelihood: Float,
) {
    companion object {
        const val NOSE = 0
        const val LEFT_SHOULDER = 11
        const val RIGHT_SHOULDER = 12
        const val LEFT_HIP = 23
        const val RIGHT_HIP = 24
        const val LEFT_KNEE = 25
        const val RIGHT_KNEE = 26
        const val LEFT_ANKLE = 27
        const val RIGHT_ANKLE = 28
    }
}
