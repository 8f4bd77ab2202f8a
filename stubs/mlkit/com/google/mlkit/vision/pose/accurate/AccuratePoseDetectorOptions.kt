// Stand-in for ML Kit pose detection (com.google.mlkit:pose-detection-accurate), which is not
// served here. Only the members TiduanMlKitJumpRopePoseRecognizer calls.
package com.google.mlkit.vision.pose.accurate

class AccuratePoseDetectorOptions private constructor(
    val detectorMode: Int,
) {
    class Builder {
        private var detectorMode: Int = STREAM_MODE

        fun setDetectorMode(detectorMode: Int): Builder = apply { this.detectorMode = detectorMode }

        fun build(): AccuratePoseDetectorOptions = AccuratePoseDetectorOptions(detectorMode)
    }

    companion object {
        const val STREAM_MODE = 1
        const val SINGLE_IMAGE_MODE = 2
    }
}
