package com.elberia.tiduan.core.recognition.jumprope

import kotlin.math.ceil
import kotlin.math.min

class TiduanJumpRopeCounter(
    private val config: TiduanJumpRopeCounterConfig = TiduanJumpRopeCounterConfig(),
    initialCountingFullBodyReferenceHeight: Double? = null,
) {
    private var countingReferenceHeights = CountingReferenceHeights(
        fullBodyHeight = initialCountingFullBodyReferenceHeight,
    )
    private var count = 0
    private var lastFullBodyCountingPoseAtMs: Double? = null
    private var lastLowerBodyCountingPoseAtMs: Double? = null
    private var lowerBodyRecoveryStartedAtMs: Double? = null

    private fun countingPoseMetrics(sample: TiduanPoseSample): TiduanJumpRopePoseMetrics? {
        // The full-body pose is preferred. The lower-body fallback is tried only when it fails.
        return fullBodyCountingPoseMetrics(sample) ?: degradedLowerBodyCountingPoseMetrics(sample)
    }

    private fun fullBodyCountingPoseMetrics(sample: TiduanPoseSample): TiduanJumpRopePoseMetrics? {
        val usablePoints = sample.reliableKeypoints(config.minimumKeypointConfidence)
        val shoulderY = averagedY(sample.leftShoulder, sample.rightShoulder) ?: return null
        val hipY = averagedY(sample.leftHip, sample.rightHip) ?: return null
        // Shoulders must have a larger y than hips, matching the rule that a positive height means
        // hip above ankle.
        if (shoulderY <= hipY) return null

        // If no keypoint passes the confidence check, only reliable torso points are used. Since
        // the torso Y values above already needed reliable points, this list is not empty.
        val points = usablePoints.ifEmpty {
            listOfNotNull(sample.leftShoulder, sample.rightShoulder, sample.leftHip, sample.rightHip)
                .filter { it.isReliable(config.minimumKeypointConfidence) }
        }
        if (points.isEmpty()) return null
        val bounds = poseBounds(points)
        if (bounds.height <= 0.0 || bounds.width <= 0.0) return null

        // Without a reliable ankle, the lowest bound of the points serves as the foot line.
        val ankleY = averagedY(sample.leftAnkle, sample.rightAnkle) ?: bounds.minY
        val bodyHeight = lowerBodyHeight(hipY, ankleY)
        // Quality grows with the reliable keypoint count: 4 points give 0.5, and 8 or more give
        // 1.0.
        val confidence = min(1.0, usablePoints.size / 8.0)
        return TiduanJumpRopePoseMetrics(
            bodyCenterY = hipY,
            bodyHeight = bounds.height,
            bounds = bounds,
            centerX = bounds.centerX,
            countingScaleHeight = bounds.height,
            footCenterY = ankleY,
            chestY = hipY,
            leftFootY = reliableY(sample.leftAnkle),
            leftKneeY = reliableY(sample.leftKnee),
            lowerBodyHeight = bodyHeight,
            lowerBodyBodyCenterY = hipY,
            scaleSource = TiduanJumpRopeScaleSource.FullBody,
            quality = confidence,
            poseSupport = TiduanJumpRopePoseSupport.FullBody,
            rightFootY = reliableY(sample.rightAnkle),
            rightKneeY = reliableY(sample.rightKnee),
        )
    }

    private fun degradedLowerBodyCountingPoseMetrics(sample: TiduanPoseSample): TiduanJumpRopePoseMetrics? {
        // Without a stored full-body height there is no scale to check the lower-body span
        // against, so no degraded pose is produced.
        val fullBodyHeightReference = countingReferenceHeights.fullBodyHeight ?: return null

        if (!shouldAcceptDegradedLowerBodyCountingPose(sample.timestampMs)) return null

        val leftHip = reliablePoint(sample.leftHip) ?: return null
        val rightHip = reliablePoint(sample.rightHip) ?: return null
        val leftKnee = reliablePoint(sample.leftKnee) ?: return null
        val rightKnee = reliablePoint(sample.rightKnee) ?: return null
        val leftAnkle = reliablePoint(sample.leftAnkle) ?: return null
        val rightAnkle = reliablePoint(sample.rightAnkle) ?: return null
        val points = listOf(leftHip, rightHip, leftKnee, rightKnee, leftAnkle, rightAnkle)

        val hipY = (leftHip.y + rightHip.y) / 2.0
        val footY = (leftAnkle.y + rightAnkle.y) / 2.0
        val lowerBodyHeight = lowerBodyHeight(hipY, footY) ?: return null

        // The lower-body span must stay within a plausible share of the last full-body height.
        if (lowerBodyHeight < fullBodyHeightReference * 0.42 || lowerBodyHeight > fullBodyHeightReference * 0.86) {
            return null
        }

        val bounds = poseBounds(points)
        if (bounds.height <= 0.0 || bounds.width <= 0.0) return null

        // Six points are always required here, so quality is always 0.75.
        val confidence = min(1.0, points.size / 8.0)
        return TiduanJumpRopePoseMetrics(
            bodyCenterY = hipY,
            bodyHeight = fullBodyHeightReference,
            bounds = bounds,
            centerX = bounds.centerX,
            countingScaleHeight = fullBodyHeightReference,
            footCenterY = footY,
            chestY = hipY,
            leftFootY = leftAnkle.y,
            leftKneeY = leftKnee.y,
            lowerBodyHeight = lowerBodyHeight,
            lowerBodyBodyCenterY = hipY,
            scaleSource = TiduanJumpRopeScaleSource.FullBody,
            quality = confidence,
            poseSupport = TiduanJumpRopePoseSupport.LowerBody,
            rightFootY = rightAnkle.y,
            rightKneeY = rightKnee.y,
        )
    }

    /**
     * A lower-body pose counts if it comes within the grace period after the last full-body pose.
     * After that, it counts only if the previous lower-body pose was also within the grace period
     * and the recovery window has not run out.
     */
    private fun shouldAcceptDegradedLowerBodyCountingPose(timestampMs: Double): Boolean {
        val lastFullTimestamp = lastFullBodyCountingPoseAtMs ?: return false
        if (timestampMs - lastFullTimestamp <= config.degradedCountingPoseGraceMs) return true

        val lastLowerTimestamp = lastLowerBodyCountingPoseAtMs ?: return false
        if (timestampMs - lastLowerTimestamp > config.degradedCountingPoseGraceMs) return false
        // The 2400 ms recovery window starts at lowerBodyRecoveryStartedAtMs, or at the last
        // full-body pose if no recovery start is recorded.
        return timestampMs - (lowerBodyRecoveryStartedAtMs ?: lastFullTimestamp) <= 2400.0
    }

    private fun reliablePoint(point: TiduanPosePoint?): TiduanPosePoint? {
        return point?.takeIf { it.isReliable(config.minimumKeypointConfidence) }
    }

    /**
     * An empty list gives all-zero bounds, which callers reject through the height and width
     * check.
     */
    private fun poseBounds(points: List<TiduanPosePoint>): TiduanPoseBounds {
        val minX = points.minOfOrNull { it.x } ?: 0.0
        val maxX = points.maxOfOrNull { it.x } ?: 0.0
        val minY = points.minOfOrNull { it.y } ?: 0.0
        val maxY = points.maxOfOrNull { it.y } ?: 0.0
        return TiduanPoseBounds(
            maxX = maxX,
            maxY = maxY,
            minX = minX,
            minY = minY,
        )
    }

    private fun lowerBodyHeight(topY: Double, footCenterY: Double): Double? {
        val height = topY - footCenterY
        // Zero, negative, NaN and infinite spans all give null.
        return height.takeIf { it.isFinite() && it > 0.0 }
    }

    private fun averagedY(left: TiduanPosePoint?, right: TiduanPosePoint?): Double? {
        // One reliable side is enough. With both, their mean is used.
        return listOfNotNull(reliableY(left), reliableY(right)).takeIf { it.isNotEmpty() }?.average()
    }

    private fun reliableY(point: TiduanPosePoint?): Double? {
        return point?.takeIf { it.isReliable(config.minimumKeypointConfidence) }?.y
    }

    private fun prepareGuideText(remainingMs: Double): String {
        // The value is rounded up and never below 1, so 1500 ms shows "2" and 0 ms shows "1".
        val seconds = ceil(remainingMs / 1000.0).toInt().coerceAtLeast(1)
        return seconds.toString()
    }

    /**
     * isPersonDetected follows whether metrics exist unless an override is given. poseQuality is 0
     * without metrics.
     */
    private fun output(
        phase: TiduanJumpRopeCounterPhase,
        metrics: TiduanJumpRopePoseMetrics?,
        didCountJump: Boolean = false,
        didStartCounting: Boolean = false,
        didStartPreparing: Boolean = false,
        guideText: String?,
        isPersonDetectedOverride: Boolean? = null,
        diagnostics: TiduanJumpRopeCounterDiagnostics? = null,
    ): TiduanJumpRopeCounterOutput {
        return TiduanJumpRopeCounterOutput(
            phase = phase,
            count = count,
            didCountJump = didCountJump,
            didStartCounting = didStartCounting,
            didStartPreparing = didStartPreparing,
            guideText = guideText,
            isPersonDetected = isPersonDetectedOverride ?: (metrics != null),
            poseQuality = metrics?.quality ?: 0.0,
            diagnostics = diagnostics,
        )
    }

    private companion object

    private data class CountingReferenceHeights(
        var fullBodyHeight: Double? = null,
        var lowerBodyHeight: Double? = null,
    ) {
        fun height(scaleSource: TiduanJumpRopeScaleSource): Double? {
            return when (scaleSource) {
                TiduanJumpRopeScaleSource.FullBody -> fullBodyHeight
            }
        }

        /**
         * A non-null value in other replaces the current one, and null leaves it unchanged.
         */
        fun merge(other: CountingReferenceHeights) {
            fullBodyHeight = other.fullBodyHeight ?: fullBodyHeight
            lowerBodyHeight = other.lowerBodyHeight ?: lowerBodyHeight
        }
    }

    private data class CountingReentryCalibration(
        val startedAtMs: Double,
        var endsAtMs: Double,
    )

    private data class CountingRearmCandidate(
        var bodyCenterY: Double,
        var bodyHeight: Double,
        var centerX: Double,
        var footCenterY: Double,
        var stableFrameCount: Int,
    )

}
