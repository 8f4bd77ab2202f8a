/*
 * Wraps one ML Kit accurate pose detector in stream mode and turns CameraX frames into normalized
 * jump-rope pose samples. recognize passes each frame's media image and rotation to the detector.
 * It reports a sample or a failure through callbacks, and then reports completion. poseSample
 * keeps nine body landmarks, and poseSamplePoint scales each to 0..1, with y pointing up and
 * front-camera x mirrored. close shuts down the shared detector.
 */
package com.elberia.tiduan.feature.home

import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseLandmark
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions
import com.elberia.tiduan.core.recognition.jumprope.TiduanPosePoint
import com.elberia.tiduan.core.recognition.jumprope.TiduanPoseSample

/**
 * 使用 ML Kit 姿态检测把相机帧转换为跳绳识别所需的归一化姿态样本。
 */
internal class TiduanMlKitJumpRopePoseRecognizer {
    /**
     * A single detector is shared by every recognize call; STREAM_MODE lets ML Kit draw on results
     * from earlier frames during continuous input.
     */
    private val detector = PoseDetection.getClient(
        AccuratePoseDetectorOptions.Builder()
            .setDetectorMode(AccuratePoseDetectorOptions.STREAM_MODE)
            .build()
    )

    /**
     * onComplete fires both on the missing-image path and after the detector task finishes,
     * whether it succeeds or fails. This method never closes imageProxy itself.
     */
    @OptIn(ExperimentalGetImage::class)
    fun recognize(
        imageProxy: ImageProxy,
        cameraLensFacing: Int,
        onSuccess: (TiduanPoseSample?) -> Unit,
        onFailure: (Throwable) -> Unit,
        onComplete: () -> Unit
    ) {
        val mediaImage = imageProxy.image
        // A proxy without a backing image is reported as a successful frame with no sample, not as
        // a failure.
        if (mediaImage == null) {
            onSuccess(null)
            onComplete()
            return
        }
        val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        // The ImageInfo timestamp is in nanoseconds, so dividing by 1_000_000.0 gives fractional
        // milliseconds. For example, 33_366_666 ns becomes 33.366666 ms.
        val timestampMs = imageProxy.imageInfo.timestamp / 1_000_000.0
        // For 90 or 270 degree rotations, width and height are swapped before normalizing. A
        // 640x480 buffer rotated 90 degrees therefore scales against 480 wide and 640 high.
        detector.process(inputImage)
            .addOnSuccessListener { pose ->
                onSuccess(
                    pose.poseSample(
                        imageWidth = if (inputImage.rotationDegrees % 180 == 0) inputImage.width else inputImage.height,
                        imageHeight = if (inputImage.rotationDegrees % 180 == 0) inputImage.height else inputImage.width,
                        timestampMs = timestampMs,
                        cameraLensFacing = cameraLensFacing
                    )
                )
            }
            .addOnFailureListener(onFailure)
            .addOnCompleteListener { onComplete() }
    }

    fun close() {
        detector.close()
    }

    private fun Pose.poseSample(
        imageWidth: Int,
        imageHeight: Int,
        timestampMs: Double,
        cameraLensFacing: Int
    ): TiduanPoseSample? {
        // If none of these nine landmarks is present, the frame yields null instead of a sample
        // whose points are all empty.
        val idList = listOf(
            PoseLandmark.LEFT_SHOULDER,
            PoseLandmark.RIGHT_SHOULDER,
            PoseLandmark.NOSE,
            PoseLandmark.LEFT_HIP,
            PoseLandmark.RIGHT_HIP,
            PoseLandmark.LEFT_KNEE,
            PoseLandmark.RIGHT_KNEE,
            PoseLandmark.LEFT_ANKLE,
            PoseLandmark.RIGHT_ANKLE
        )
        val landmarks = idList.mapNotNull { getPoseLandmark(it) }
        if (landmarks.isEmpty()) {
            return null
        }
        // Each point is looked up again by type, so absent landmarks become null fields while the
        // rest are still filled.
        return TiduanPoseSample(
            leftAnkle = this.poseSamplePoint(imageWidth, cameraLensFacing, imageHeight, PoseLandmark.LEFT_ANKLE),
            leftHip = this.poseSamplePoint(imageWidth, cameraLensFacing, imageHeight, PoseLandmark.LEFT_HIP),
            leftKnee = this.poseSamplePoint(imageWidth, cameraLensFacing, imageHeight, PoseLandmark.LEFT_KNEE),
            leftShoulder = this.poseSamplePoint(imageWidth, cameraLensFacing, imageHeight, PoseLandmark.LEFT_SHOULDER),
            nose = this.poseSamplePoint(imageWidth, cameraLensFacing, imageHeight, PoseLandmark.NOSE),
            rightAnkle = this.poseSamplePoint(imageWidth, cameraLensFacing, imageHeight, PoseLandmark.RIGHT_ANKLE),
            rightHip = this.poseSamplePoint(imageWidth, cameraLensFacing, imageHeight, PoseLandmark.RIGHT_HIP),
            rightKnee = this.poseSamplePoint(imageWidth, cameraLensFacing, imageHeight, PoseLandmark.RIGHT_KNEE),
            rightShoulder = this.poseSamplePoint(imageWidth, cameraLensFacing, imageHeight, PoseLandmark.RIGHT_SHOULDER),
            timestampMs = timestampMs
        )
    }

    /**
     * The parameter order is width, lens facing, height, type, and the positional calls above rely
     * on that order.
     */
    private fun Pose.poseSamplePoint(
        imageWidth: Int,
        cameraLensFacing: Int,
        imageHeight: Int,
        type: Int
    ): TiduanPosePoint? {
        val landmark = getPoseLandmark(type) ?: return null
        // The divisor is floored at 1 so that an empty dimension cannot cause division by zero.
        val rawX = landmark.position.x.toDouble() / imageWidth.coerceAtLeast(1)
        // 前置摄像头画面为镜像，需要水平翻转
        val normalizedX =
            if (cameraLensFacing == CameraSelector.LENS_FACING_FRONT) {
                // Mirrors the point horizontally: an x of 0.2 becomes 0.8.
                1.0 - rawX
            } else {
                rawX
            }
        // y is inverted so that 0 is the bottom and 1 is the top; y=120 in a 480-high image gives
        // 0.75. Both axes are clamped so that points estimated off-frame stay within 0..1.
        return TiduanPosePoint(
            x = normalizedX.coerceIn(0.0, 1.0),
            y = (1.0 - landmark.position.y.toDouble() / imageHeight.coerceAtLeast(1)).coerceIn(
                0.0,
                1.0
            ),
            confidence = landmark.inFrameLikelihood.toDouble()
        )
    }

}
