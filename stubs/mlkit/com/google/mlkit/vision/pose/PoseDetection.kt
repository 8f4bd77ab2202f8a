// Stand-in for ML Kit pose detection (com.google.mlkit:pose-detection-accurate), which is not
// served here. Only the members TiduanMlKitJumpRopePoseRecognizer calls.
package com.google.mlkit.vision.pose

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions

object PoseDetection {
    fun getClient(options: AccuratePoseDetectorOptions): PoseDetector = PoseDetector(options)
}

/**
 * Without the ML Kit model every frame completes at once with a pose that has no landmarks, so
 * the recognizer reports "no person" for it.
 */
class PoseDetector internal constructor(
    @Suppress("unused") private val options: AccuratePoseDetectorOptions,
) {
    fun process(image: InputImage): Task<Pose> = Tasks.forResult(Pose())

    fun close() = Unit
}
