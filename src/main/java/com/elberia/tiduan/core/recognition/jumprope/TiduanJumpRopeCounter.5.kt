package com.elberia.tiduan.core.recognition.jumprope

internal class TiduanJumpRopeCounter(
    private val config: TiduanJumpRopeCounterConfig = TiduanJumpRopeCounterConfig(),
) {
    // This file is responsible for jump sample rejection and movement-state calculation.
    private var baselineBodyCenterY: Double? = null
    private var baselineLeftFootY: Double? = null
    private var baselineLeftKneeY: Double? = null
    private var baselineRightFootY: Double? = null
    private var baselineRightKneeY: Double? = null
    private var lastMotionCenterY: Double? = null
    private var smoothedBodyCenterY: Double? = null
    private var isCountingMotionArmed = false
    private var lastCountTimestampMs: Double? = null
    private var lastNoCountDiagnosticLoggedAtMs: Double? = null
    private var motionState: MotionState = MotionState.Ready
    private var flowState: FlowState = FlowState.Ready
    private var countingReferenceHeights = CountingReferenceHeights()
    private var poseLostWindowCount = 0
    private var poseLostDurationMs = 0.0
    private var longestPoseLostWindowMs = 0.0
    private var poseLostStartedAtMs: Double? = null

    private enum class SuppressedTakeoffReason(val rawValue: String) {
        BelowTakeoffThreshold("belowTakeoffThreshold"),
        BodyTriggerDisabled("bodyTriggerDisabled"),
        FeetNearBaseline("feetNearBaseline"),
        MinimumJumpInterval("minimumJumpInterval"),
        ReliableFootBaseline("reliableFootBaseline"),
        ReliableKneeBaseline("reliableKneeBaseline"),
    }

    private enum class TakeoffTrigger {
        Body,
        Feet,
        Knees,
    }

    private fun isNearMotionBaseline(metrics: TiduanJumpRopePoseMetrics) =
        areBothFeetNearBaseline(metrics) || baselineBodyCenterY?.let {
            // Rising gives positive displacement in this upward y space, so a body centre below
            // its baseline always counts as near the baseline.
            metrics.motionCenterY - it <= countingBodyHeight(metrics) * config.landingReturnRatio
        } == true

    private fun isReturnCandidate(
        metrics: TiduanJumpRopePoseMetrics,
        bodyDisplacement: Double,
        rawBodyDisplacement: Double,
        takeoffTrigger: TakeoffTrigger?,
        takeoffThreshold: Double,
        landingThreshold: Double,
    ) = if (areBothFeetNearBaseline(metrics)) {
        // Both feet back near their baselines count as a return even while a takeoff trigger is
        // active.
        true
    } else if (takeoffTrigger != null) {
        false
    } else {
        // The larger of the two limits applies, and the smaller displacement is tested, so one low
        // reading is enough; takeoff 0.10 and landing 0.05 give a limit of 0.072.
        minOf(bodyDisplacement, rawBodyDisplacement) <= maxOf(landingThreshold, takeoffThreshold * 0.72)
    }

    private fun hasReliableFootBaseline(metrics: TiduanJumpRopePoseMetrics) =
        metrics.leftFootY != null &&
            metrics.rightFootY != null &&
            baselineLeftFootY != null &&
            baselineRightFootY != null

    private fun hasReliableKneeBaseline(metrics: TiduanJumpRopePoseMetrics) =
        metrics.leftKneeY != null &&
            metrics.rightKneeY != null &&
            baselineLeftKneeY != null &&
            baselineRightKneeY != null

    /**
     * A stored reference height for the frame's scale source wins over the frame's own height.
     */
    private fun countingBodyHeight(metrics: TiduanJumpRopePoseMetrics) =
        countingReferenceHeights.height(metrics.scaleSource) ?: metrics.countingScaleHeight

    private fun noCountDurationMs(timestampMs: Double): Double? {
        val counting = flowState as? FlowState.Counting ?: return null
        // The span runs from the last count or, before any count, from the start of counting; it
        // is clamped at zero so an earlier timestamp never yields a negative span.
        return maxOf(0.0, timestampMs - (lastCountTimestampMs ?: counting.startedAtMs))
    }

    private fun shouldReanchorAfterLongNoCount(timestampMs: Double) =
        noCountDurationMs(timestampMs)?.let { it > config.countingNoCountBodyCheckDelayMs } ?: false

    /**
     * This has a side effect: returning the event records the time, so calling it also throttles
     * the next one. It fires only after at least 1 s without a count, and at most once per second.
     */
    private fun noCountDiagnosticEventIfNeeded(timestampMs: Double): String? {
        val durationMs = noCountDurationMs(timestampMs) ?: return null
        return when {
            durationMs < 1_000.0 -> null
            lastNoCountDiagnosticLoggedAtMs?.let {
                timestampMs - it < 1_000.0
            } == true -> null
            else -> {
                lastNoCountDiagnosticLoggedAtMs = timestampMs
                "no_count_watch"
            }
        }
    }

    private fun motionStateName(): String = when (motionState) {
        MotionState.Ready -> "ready"
        is MotionState.WaitingForTakeoffDrop -> "waitingForTakeoffDrop"
        is MotionState.CountedTakeoff -> "countedTakeoff"
    }

    private fun counterDiagnostics(
        metrics: TiduanJumpRopePoseMetrics?,
        timestampMs: Double,
        frameState: MotionFrameState? = null,
        event: String? = null,
    ): TiduanJumpRopeCounterDiagnostics {
        // A frame state passed in is reused so diagnostics match the decision already made;
        // otherwise one is recomputed from the metrics.
        val resolvedFrameState = frameState ?: metrics?.let {
            motionFrameState(
                metrics = it,
                timestampMs = timestampMs,
            )
        }
        val noCountDurationMs = noCountDurationMs(timestampMs)
        return TiduanJumpRopeCounterDiagnostics(
            resolvedFrameState?.let {
                // The larger of the smoothed and raw displacement is reported.
                maxOf(it.bodyDisplacement, it.rawBodyDisplacement)
            },
            resolvedFrameState?.bodyDisplacement,
            metrics?.let { countingBodyHeight(it) },
            event,
            resolvedFrameState?.feetNearBaseline ?: false,
            isCountingMotionArmed,
            resolvedFrameState?.kneeAssistedFootTakeoff ?: false,
            resolvedFrameState?.kneeTakeoffThreshold,
            resolvedFrameState?.landingThreshold,
            resolvedFrameState?.leftFootDisplacement,
            resolvedFrameState?.leftKneeDisplacement,
            metrics?.lowerBodyHeight,
            motionStateName(),
            noCountDurationMs,
            metrics?.poseSupport?.rawValue,
            resolvedFrameState?.rawBodyDisplacement,
            resolvedFrameState?.returnCandidate ?: false,
            resolvedFrameState?.rightFootDisplacement,
            resolvedFrameState?.rightKneeDisplacement,
            metrics?.scaleSource?.rawValue,
            resolvedFrameState?.suppressedTakeoffReason?.rawValue,
            takeoffTriggerName(resolvedFrameState?.takeoffTrigger),
            resolvedFrameState?.takeoffThreshold,
        )
    }

    private fun takeoffTriggerName(trigger: TakeoffTrigger?): String? = when (trigger) {
        TakeoffTrigger.Body -> "body"
        TakeoffTrigger.Feet -> "feet"
        TakeoffTrigger.Knees -> "knees"
        null -> null
    }

    private fun slowlyAdaptBaseline(metrics: TiduanJumpRopePoseMetrics) {
        // A weight of 0.04 moves each baseline 4% of the way toward the current frame.
        val weight = 0.04
        baselineBodyCenterY = adaptedBaseline(baselineBodyCenterY, metrics.motionCenterY, weight)
        baselineLeftFootY = adaptedOptionalBaseline(baselineLeftFootY, metrics.leftFootY, weight)
        baselineLeftKneeY = adaptedOptionalBaseline(baselineLeftKneeY, metrics.leftKneeY, weight)
        baselineRightFootY = adaptedOptionalBaseline(baselineRightFootY, metrics.rightFootY, weight)
        baselineRightKneeY = adaptedOptionalBaseline(baselineRightKneeY, metrics.rightKneeY, weight)
    }

    private fun slowlyAdaptBodyBaseline(metrics: TiduanJumpRopePoseMetrics) {
        baselineBodyCenterY = adaptedBaseline(baselineBodyCenterY, metrics.motionCenterY, 0.04)
    }

    private fun resetMotionBaseline(metrics: TiduanJumpRopePoseMetrics) {
        baselineBodyCenterY = metrics.motionCenterY
        baselineLeftFootY = metrics.leftFootY
        baselineLeftKneeY = metrics.leftKneeY
        baselineRightFootY = metrics.rightFootY
        baselineRightKneeY = metrics.rightKneeY
        // Seeding the last and smoothed centres with the same value keeps the next frame's
        // displacement from jumping against stale tracking.
        lastMotionCenterY = metrics.motionCenterY
        smoothedBodyCenterY = metrics.motionCenterY
    }

    /**
     * Exponential moving average; with no baseline yet, the current value is taken as is. Baseline
     * 0.40, current 0.50 and weight 0.04 give 0.404.
     */
    private fun adaptedBaseline(baseline: Double?, current: Double, weight: Double) =
        baseline?.let { it * (1.0 - weight) + current * weight } ?: current

    /**
     * A missing reading keeps the old baseline rather than clearing it.
     */
    private fun adaptedOptionalBaseline(baseline: Double?, current: Double?, weight: Double) =
        current?.let { adaptedBaseline(baseline, it, weight) } ?: baseline

    private fun closePoseLostWindow(timestampMs: Double) {
        // No open window means nothing to close; a second call is a no-op.
        val startedAtMs = poseLostStartedAtMs ?: return
        val durationMs = maxOf(0.0, timestampMs - startedAtMs)
        poseLostDurationMs += durationMs
        poseLostWindowCount += 1
        longestPoseLostWindowMs = maxOf(longestPoseLostWindowMs, durationMs)
        // Motion tracking is cleared only if the gap without a count already exceeds the
        // body-check delay, which uses the same threshold as re-anchoring.
        if (flowState is FlowState.Counting && shouldPromptCountingBodyCheck(timestampMs)) {
            clearMotionTrackingAfterPoseLoss()
        }
        // The start is cleared last because the checks above read the open window.
        poseLostStartedAtMs = null
    }

    private fun shouldPromptCountingBodyCheck(timestampMs: Double): Boolean {
        val counting = flowState as? FlowState.Counting ?: return false
        // Unlike noCountDurationMs this is not clamped, and the limit is strict: a span equal to
        // the delay does not prompt.
        return timestampMs - (lastCountTimestampMs ?: counting.startedAtMs) >
            config.countingNoCountBodyCheckDelayMs
    }

    /**
     * The stricter hip-based check is tried first; the knee-based estimate is used only when it
     * fails.
     */
    private fun standingPoseMetrics(sample: TiduanPoseSample): TiduanJumpRopePoseMetrics? =
        strictStandingPoseMetrics(sample) ?: faceAnchoredStandingPoseMetrics(sample)

    private fun strictStandingPoseMetrics(sample: TiduanPoseSample): TiduanJumpRopePoseMetrics? {
        val leftShoulder = reliablePoint(sample.leftShoulder) ?: return null
        val rightShoulder = reliablePoint(sample.rightShoulder) ?: return null
        val leftHip = reliablePoint(sample.leftHip) ?: return null
        val rightHip = reliablePoint(sample.rightHip) ?: return null
        val nose = reliablePoint(sample.nose) ?: return null
        val leftAnkle = reliablePoint(sample.leftAnkle) ?: return null
        val rightAnkle = reliablePoint(sample.rightAnkle) ?: return null
        val reliablePoints = standingReliablePoints(sample, nose)
        if (reliablePoints.size < config.minimumReliableKeypointCount) {
            return null
        }
        if (!isOptionalStandingKnee(sample.leftKnee, leftHip, leftAnkle) ||
            !isOptionalStandingKnee(sample.rightKnee, rightHip, rightAnkle)
        ) {
            return null
        }

        val shoulderCenterY = (leftShoulder.y + rightShoulder.y) / 2.0
        val hipCenterY = (leftHip.y + rightHip.y) / 2.0
        val ankleCenterY = (leftAnkle.y + rightAnkle.y) / 2.0
        val shoulderCenterX = (leftShoulder.x + rightShoulder.x) / 2.0
        val hipCenterX = (leftHip.x + rightHip.x) / 2.0
        val ankleCenterX = (leftAnkle.x + rightAnkle.x) / 2.0
        // The order check only passes when y grows upward (nose highest, ankles lowest), so frames
        // in a y-down space or with a person lying or inverted are rejected here.
        val hasUsefulVerticalOrder =
            nose.y > shoulderCenterY &&
                shoulderCenterY > hipCenterY &&
                hipCenterY > ankleCenterY
        if (!hasUsefulVerticalOrder) {
            return null
        }

        val bounds = poseBounds(reliablePoints)
        if (bounds.height <= 0.0 || bounds.width <= 0.0) {
            return null
        }
        // Ankles hugging the bottom edge or shoulders hugging the top edge suggest a cropped body.
        if (ankleCenterY < 0.06 || shoulderCenterY > 0.88) {
            return null
        }
        // The floors stop a narrow pose from making the limits too tight; width 0.10 gives 0.035,
        // so 0.06 applies.
        val shoulderAboveHipLimit = maxOf(bounds.width * 0.35, 0.06)
        val hipOverAnkleLimit = maxOf(bounds.width * 0.45, 0.08)
        // Reject poses whose torso leans too far sideways or whose shoulders/hips are tilted.
        if (Math.abs(shoulderCenterX - hipCenterX) > shoulderAboveHipLimit ||
            Math.abs(hipCenterX - ankleCenterX) > hipOverAnkleLimit ||
            Math.abs(leftShoulder.y - rightShoulder.y) > bounds.height * 0.10 ||
            Math.abs(leftHip.y - rightHip.y) > bounds.height * 0.08
        ) {
            return null
        }

        val lowerBodyHeight = lowerBodyHeight(topY = hipCenterY, footCenterY = ankleCenterY)
            ?: return null
        val shortLowerBodyRatio = lowerBodyHeight / bounds.height
        // The hip-to-ankle part must be at least 43% of the pose height; a pose 0.60 tall needs at
        // least 0.258.
        if (shortLowerBodyRatio < 0.43) {
            return null
        }

        // Nine reliable points give full confidence; six give about 0.67.
        val confidence = (reliablePoints.size / 9.0).coerceAtMost(1.0)
        return TiduanJumpRopePoseMetrics(
            hipCenterY,
            bounds.height,
            bounds,
            bounds.centerX,
            bounds.height,
            ankleCenterY,
            hipCenterY,
            reliableY(sample.leftAnkle),
            reliableY(sample.leftKnee),
            lowerBodyHeight,
            hipCenterY,
            TiduanJumpRopePoseSupport.FullBody,
            confidence,
            reliableY(sample.rightAnkle),
            reliableY(sample.rightKnee),
            TiduanJumpRopeScaleSource.FullBody,
        )
    }

    private fun faceAnchoredStandingPoseMetrics(sample: TiduanPoseSample): TiduanJumpRopePoseMetrics? {
        val leftShoulder = reliablePoint(sample.leftShoulder) ?: return null
        val rightShoulder = reliablePoint(sample.rightShoulder) ?: return null
        val nose = reliablePoint(sample.nose) ?: return null
        // Knees are required here because they stand in for the missing hips.
        val leftKnee = reliablePoint(sample.leftKnee) ?: return null
        val rightKnee = reliablePoint(sample.rightKnee) ?: return null
        val leftAnkle = reliablePoint(sample.leftAnkle) ?: return null
        val rightAnkle = reliablePoint(sample.rightAnkle) ?: return null
        val reliablePoints = standingReliablePoints(sample, nose)
        if (reliablePoints.size < config.minimumReliableKeypointCount) {
            return null
        }

        val shoulderCenterY = (leftShoulder.y + rightShoulder.y) / 2.0
        val kneeCenterY = (leftKnee.y + rightKnee.y) / 2.0
        val ankleCenterY = (leftAnkle.y + rightAnkle.y) / 2.0
        val shoulderCenterX = (leftShoulder.x + rightShoulder.x) / 2.0
        val kneeCenterX = (leftKnee.x + rightKnee.x) / 2.0
        val ankleCenterX = (leftAnkle.x + rightAnkle.x) / 2.0
        // Hips are not required here, so a torso center is estimated between the knees and the shoulders.
        val pseudoTorsoCenterY = kneeCenterY + (shoulderCenterY - kneeCenterY) * 0.45
        val pseudoTorsoCenterX = (shoulderCenterX + kneeCenterX) / 2.0

        val hasUsefulVerticalOrder =
            nose.y > shoulderCenterY &&
                shoulderCenterY > pseudoTorsoCenterY &&
                pseudoTorsoCenterY > kneeCenterY &&
                kneeCenterY > ankleCenterY
        if (!hasUsefulVerticalOrder) {
            return null
        }

        val bounds = poseBounds(reliablePoints)
        if (bounds.height <= 0.0 || bounds.width <= 0.0) {
            return null
        }
        if (ankleCenterY < 0.06 || shoulderCenterY > 0.88) {
            return null
        }
        val shoulderAboveCenterLimit = maxOf(bounds.width * 0.35, 0.06)
        val centerOverAnkleLimit = maxOf(bounds.width * 0.45, 0.08)
        if (Math.abs(shoulderCenterX - pseudoTorsoCenterX) > shoulderAboveCenterLimit ||
            Math.abs(pseudoTorsoCenterX - ankleCenterX) > centerOverAnkleLimit ||
            Math.abs(leftShoulder.y - rightShoulder.y) > bounds.height * 0.10 ||
            Math.abs(leftKnee.y - rightKnee.y) > bounds.height * 0.08
        ) {
            return null
        }

        val lowerBodyHeight = lowerBodyHeight(topY = pseudoTorsoCenterY, footCenterY = ankleCenterY)
            ?: return null
        val shortLowerBodyRatio = lowerBodyHeight / bounds.height
        if (shortLowerBodyRatio < 0.43) {
            return null
        }

        val confidence = (reliablePoints.size / 9.0).coerceAtMost(1.0)
        return TiduanJumpRopePoseMetrics(
            pseudoTorsoCenterY,
            bounds.height,
            bounds,
            bounds.centerX,
            bounds.height,
            ankleCenterY,
            pseudoTorsoCenterY,
            reliableY(sample.leftAnkle),
            reliableY(sample.leftKnee),
            lowerBodyHeight,
            pseudoTorsoCenterY,
            TiduanJumpRopePoseSupport.FullBody,
            confidence,
            reliableY(sample.rightAnkle),
            reliableY(sample.rightKnee),
            TiduanJumpRopeScaleSource.FullBody,
        )
    }

    /**
     * The nose is appended to the reliable keypoints, so it counts toward the minimum and the
     * bounds.
     */
    private fun standingReliablePoints(sample: TiduanPoseSample, nose: TiduanPosePoint): List<TiduanPosePoint> =
        sample.reliableKeypoints(config.minimumKeypointConfidence) + nose

    // A missing knee is accepted; a reliable one must lie between hip and ankle.
    private fun isOptionalStandingKnee(knee: TiduanPosePoint?, hip: TiduanPosePoint, ankle: TiduanPosePoint): Boolean {
        val reliableKnee = reliablePoint(knee) ?: return true
        return hip.y > reliableKnee.y && reliableKnee.y > ankle.y
    }

}
