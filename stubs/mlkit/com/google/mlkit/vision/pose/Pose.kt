// Stand-in for ML Kit pose detection (com.google.mlkit:pose-detection-accurate), which is not
// served here. Only the members TiduanMlKitJumpRopePoseRecognizer calls.
package com.google.mlkit.vision.pose

/**
 * A detected pose: its landmarks by type. The stand-in detector finds no landmarks.
 */
class Pose(
    private val landmarks: List<PoseLandmark> = emptyList(),
) {
    fun getPoseLandmark(landmarkType: Int): PoseLandmark? =
        landmarks.firstOrNull { it.landmarkType == landmarkType }
}
