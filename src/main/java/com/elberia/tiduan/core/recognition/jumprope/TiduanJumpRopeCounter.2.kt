package com.elberia.tiduan.core.recognition.jumprope

import kotlin.math.abs
import kotlin.math.max

/**
 * Per-frame jump rope counter. It moves through person detection, preparation and counting, and
 * counts takeoffs against body, foot and knee baselines.
 */
class TiduanJumpRopeCounter(
    private val config: TiduanJumpRopeCounterConfig
) {
    private enum class TakeoffTrigger {
        Body,
        Feet,
        Knees
    }

    /**
     * rawValue is the key into suppressedTakeoffReasonCounts, so renaming one splits or resets its
     * tally.
     */
    private enum class SuppressedTakeoffReason(val rawValue: String) {
        BelowTakeoffThreshold("belowTakeoffThreshold"),
        BodyTriggerDisabled("bodyTriggerDisabled"),
        FeetNearBaseline("feetNearBaseline"),
        MinimumJumpInterval("minimumJumpInterval"),
        ReliableFootBaseline("reliableFootBaseline"),
        ReliableKneeBaseline("reliableKneeBaseline")
    }

    private var flowState: FlowState = FlowState.DetectingPerson
    private var stableStandingStartedAtMs: Double? = null
    private var lastStandingCenterX: Double? = null
    private var poseLostStartedAtMs: Double? = null
    private var requiresCountingRearmStability = false
    private var countingCalibrationEndsAtMs: Double? = null
    private var countingReentryCalibration: CountingReentryCalibration? = null
    private var didRefreshPreCountingReference = false
    private var isCountingMotionArmed = false
    private var lastCountingDriftReanchorAtMs: Double? = null
    private var postReanchorRecoveryEndsAtMs: Double? = null
    private var smoothedBodyCenterY: Double? = null
    private var baselineBodyCenterY: Double? = null
    private var baselineLeftFootY: Double? = null
    private var baselineRightFootY: Double? = null
    private var baselineLeftKneeY: Double? = null
    private var baselineRightKneeY: Double? = null
    private var lastMotionCenterY: Double? = null

    private var motionState: MotionState = MotionState.Ready
    private var lastCountTimestampMs: Double? = null
    private var lastNoCountDiagnosticLoggedAtMs: Double? = null
    private var suppressedTakeoffReasonCounts = mutableMapOf<String, Int>()
    private var countingRearmCandidate: CountingRearmCandidate? = null
    private var countingReferenceHeights = CountingReferenceHeights()

    /**
     * Clears flow, calibration and re-arm tracking only. Baselines, smoothedBodyCenterY,
     * motionState, lastCountTimestampMs, the suppression tallies and the last drift re-anchor time
     * keep their values.
     */
    private fun resetToDetectingPerson(timestampMs: Double): TiduanJumpRopeCounterOutput {
        flowState = FlowState.DetectingPerson
        countingCalibrationEndsAtMs = null
        countingReentryCalibration = null
        countingRearmCandidate = null
        countingReferenceHeights = CountingReferenceHeights()
        didRefreshPreCountingReference = false
        isCountingMotionArmed = false
        clearCountingPoseSupportTracking()
        lastNoCountDiagnosticLoggedAtMs = null
        stableStandingStartedAtMs = null
        lastStandingCenterX = null
        poseLostStartedAtMs = null
        requiresCountingRearmStability = false
        lastMotionCenterY = null
        postReanchorRecoveryEndsAtMs = null
        return output(
            TiduanJumpRopeCounterPhase.DetectingPerson,
            null,
            statusText = "请全身入镜并站稳"
        )
    }

    private fun currentPhase(nowMs: Double): TiduanJumpRopeCounterPhase =
        when (val current = flowState) {
            FlowState.DetectingPerson -> TiduanJumpRopeCounterPhase.DetectingPerson
            is FlowState.Preparing -> TiduanJumpRopeCounterPhase.Preparing(max(0.0, current.endsAtMs - nowMs))
            is FlowState.Counting -> TiduanJumpRopeCounterPhase.Counting(max(0.0, nowMs - current.startedAtMs))
        }

    private fun isStandingStable(sample: TiduanPoseSample, metrics: TiduanJumpRopePoseMetrics): Boolean {
        // Losing the standing pose clears both the timer and the anchor, so stability must be
        // rebuilt from scratch.
        if (!isPoseStanding(metrics)) {
            stableStandingStartedAtMs = null
            lastStandingCenterX = null
            return false
        }
        val previousCenterX = lastStandingCenterX
        if (previousCenterX != null) {
            // Allowed drift scales with body width but never drops below the fixed minimum. For
            // example, width 0.3 × ratio 0.1 = 0.03, which beats a minimum of 0.02.
            val allowedDrift = max(
                metrics.bounds.width * config.maximumStandingHorizontalDriftRatio,
                config.minimumStandingHorizontalDrift
            )
            if (abs(metrics.centerX - previousCenterX) > allowedDrift) {
                // Too much drift restarts the timer at this frame rather than clearing it, so
                // stability is measured from the new position.
                stableStandingStartedAtMs = sample.timestampMs
                lastStandingCenterX = metrics.centerX
                return false
            }
        } else {
            lastStandingCenterX = metrics.centerX
        }
        val stableStartedAtMs = stableStandingStartedAtMs ?: run {
            stableStandingStartedAtMs = sample.timestampMs
            sample.timestampMs
        }
        // The first stable frame only starts the timer, so it returns false unless
        // stableStandingDurationMs is zero or less.
        return sample.timestampMs - stableStartedAtMs >= config.stableStandingDurationMs
    }

    private fun isPoseStanding(metrics: TiduanJumpRopePoseMetrics): Boolean =
        metrics.bodyHeight >= config.minimumPersonHeightRatio &&
            metrics.centerX in config.minimumStandingCenterX..config.maximumStandingCenterX

    private fun updateStandingBaseline(metrics: TiduanJumpRopePoseMetrics) {
        val bodyCenterY = metrics.motionCenterY
        val baselineWeight = 0.1
        baselineBodyCenterY = adaptedBaseline(baselineBodyCenterY, bodyCenterY, baselineWeight)
        baselineLeftFootY = adaptedOptionalBaseline(baselineLeftFootY, metrics.leftFootY, baselineWeight)
        baselineLeftKneeY = adaptedOptionalBaseline(baselineLeftKneeY, metrics.leftKneeY, baselineWeight)
        baselineRightFootY = adaptedOptionalBaseline(baselineRightFootY, metrics.rightFootY, baselineWeight)
        baselineRightKneeY = adaptedOptionalBaseline(baselineRightKneeY, metrics.rightKneeY, baselineWeight)
        // Seeded only once. Later standing frames must not overwrite the motion smoothing already
        // in progress.
        if (smoothedBodyCenterY == null) {
            smoothedBodyCenterY = bodyCenterY
        }
    }

    private fun shouldRefreshPreCountingReference(remainingMs: Double): Boolean =
        !didRefreshPreCountingReference && remainingMs <= config.preCountingReferenceRefreshLeadMs

    private fun refreshPreCountingReference(metrics: TiduanJumpRopePoseMetrics) {
        countingReferenceHeights = referenceHeights(metrics)
        didRefreshPreCountingReference = true
        resetMotionBaseline(metrics)
    }

    private fun fillCountingReferenceHeights(metrics: TiduanJumpRopePoseMetrics) {
        // Merges into the existing heights, unlike the refresh and re-anchor paths, which replace
        // them.
        countingReferenceHeights.merge(referenceHeights(metrics))
    }

    private fun referenceHeights(metrics: TiduanJumpRopePoseMetrics): CountingReferenceHeights =
        CountingReferenceHeights(
            metrics.countingScaleHeight,
            metrics.lowerBodyHeight
        )

    /**
     * Returns whether this frame added a count, plus diagnostics. At most one count is added per
     * call.
     */
    private fun updateJumpCount(
        sample: TiduanPoseSample,
        metrics: TiduanJumpRopePoseMetrics
    ): Pair<Boolean, TiduanJumpRopeCounterDiagnostics?> {
        val rawBodyCenterY = metrics.motionCenterY
        // Read before lastMotionCenterY is overwritten below, so the frame state sees the previous
        // raw value.
        val previousMotionCenterY = lastMotionCenterY
        val previousSmoothedBodyCenterY = smoothedBodyCenterY ?: rawBodyCenterY
        // Exponential smoothing weighted 0.65 old and 0.35 new. For example, 0.50 old and 0.60 raw
        // give 0.535. With no history the first frame equals the raw value.
        val nextSmoothedBodyCenterY = (previousSmoothedBodyCenterY * 0.65) + (rawBodyCenterY * 0.35)
        smoothedBodyCenterY = nextSmoothedBodyCenterY
        lastMotionCenterY = rawBodyCenterY
        // Any baseline still null is seeded from this frame, so the first counting frame becomes
        // the reference.
        if (baselineBodyCenterY == null) {
            baselineBodyCenterY = rawBodyCenterY
        }
        if (baselineLeftFootY == null) {
            baselineLeftFootY = metrics.leftFootY
        }
        if (baselineLeftKneeY == null) {
            baselineLeftKneeY = metrics.leftKneeY
        }
        if (baselineRightFootY == null) {
            baselineRightFootY = metrics.rightFootY
        }
        if (baselineRightKneeY == null) {
            baselineRightKneeY = metrics.rightKneeY
        }
        val frameState = motionFrameState(
            metrics = metrics,
            smoothedBodyCenterY = nextSmoothedBodyCenterY,
            previousSmoothedBodyCenterY = previousSmoothedBodyCenterY,
            previousMotionCenterY = previousMotionCenterY,
            timestampMs = sample.timestampMs
        )
        val takeoffTrigger = frameState?.takeoffTrigger
        when (val currentState = motionState) {
            MotionState.Ready -> {
                if (takeoffTrigger != null) {
                    // Checked before countTakeoff so a weak bounce right after a latch release is
                    // neither counted nor timestamped.
                    if (shouldSuppressWeakRetakeoffAfterLatchRelease(frameState, sample.timestampMs)) {
                        return false to counterDiagnostics(
                            metrics = metrics,
                            timestampMs = sample.timestampMs,
                            frameState = frameState,
                            event = "weak_retakeoff_after_latch_release_suppressed"
                        )
                    }
                    // countTakeoff can refuse. The state then stays Ready and this frame reports
                    // no event.
                    val counted = countTakeoff(sample.timestampMs)
                    if (counted) {
                        motionState = MotionState.CountedTakeoff(
                            startedAtMs = sample.timestampMs,
                            trigger = takeoffTrigger
                        )
                    }
                    return counted to counterDiagnostics(
                        metrics = metrics,
                        timestampMs = sample.timestampMs,
                        frameState = frameState,
                        event = if (counted) "count_takeoff" else null
                    )
                }
                // Suppression reasons are tallied only when no trigger fired.
                recordSuppressedTakeoffIfNeeded(frameState)
                if (shouldSuppressWeakRetakeoffAfterLatchRelease(frameState, sample.timestampMs)) {
                    return false to counterDiagnostics(
                        metrics = metrics,
                        timestampMs = sample.timestampMs,
                        frameState = frameState,
                        event = "weak_retakeoff_after_latch_release_suppressed"
                    )
                }
                // Short-circuit: countTakeoff runs only when the clear-takeoff check passes. Such
                // counts are recorded as a Body trigger.
                if (shouldCountClearTakeoffAfterLatchRelease(frameState) && countTakeoff(sample.timestampMs)) {
                    motionState = MotionState.CountedTakeoff(
                        startedAtMs = sample.timestampMs,
                        trigger = TakeoffTrigger.Body
                    )
                    return true to counterDiagnostics(
                        metrics = metrics,
                        timestampMs = sample.timestampMs,
                        frameState = frameState,
                        event = "count_takeoff_after_latch_release"
                    )
                }
                // Re-anchoring is tried only after every counting path has declined.
                val stableResetEvent = reanchorCountingBaselineAfterDriftIfNeeded(
                    frameState = frameState,
                    metrics = metrics,
                    timestampMs = sample.timestampMs
                )
                if (stableResetEvent != null) {
                    return false to counterDiagnostics(
                        metrics = metrics,
                        timestampMs = sample.timestampMs,
                        frameState = frameState,
                        event = stableResetEvent
                    )
                }
                // Baseline adaptation runs last, so it never shifts the reference on a frame that
                // counted or re-anchored.
                adaptBaselineIfStable(frameState, metrics)
                return false to counterDiagnostics(
                    metrics = metrics,
                    timestampMs = sample.timestampMs,
                    frameState = frameState,
                    event = noCountDiagnosticEventIfNeeded(sample.timestampMs)
                )
            }
            is MotionState.CountedTakeoff -> {
                // Without a frame state only the automatic landing reset can release the latch.
                if (frameState == null) {
                    return false to counterDiagnostics(
                        metrics = metrics,
                        timestampMs = sample.timestampMs,
                        event = autoReleaseCountedTakeoffIfNeeded(sample.timestampMs, false, "auto_landing_reset") ?: noCountDiagnosticEventIfNeeded(sample.timestampMs)
                    )
                }
                if (takeoffTrigger != null) {
                    // A held signal counts again only if it looks like a fresh jump and
                    // countTakeoff accepts it.
                    if (shouldCountRenewedTakeoffSignal(frameState, sample.timestampMs) && countTakeoff(sample.timestampMs)) {
                        motionState = MotionState.CountedTakeoff(
                            startedAtMs = sample.timestampMs,
                            trigger = takeoffTrigger
                        )
                        return true to counterDiagnostics(
                            metrics = metrics,
                            timestampMs = sample.timestampMs,
                            frameState = frameState,
                            event = "count_takeoff_renewed_signal"
                        )
                    }
                    return false to counterDiagnostics(
                        metrics = metrics,
                        timestampMs = sample.timestampMs,
                        frameState = frameState,
                        event = autoReleaseCountedTakeoffIfNeeded(
                            timestampMs = sample.timestampMs,
                            hasTakeoffSignal = true,
                            autoResetEvent = "auto_landing_reset_waiting_signal_drop"
                        ) ?: noCountDiagnosticEventIfNeeded(sample.timestampMs)
                    )
                }
                recordSuppressedTakeoffIfNeeded(frameState)
                val releaseEvent = releaseCountedTakeoffIfReady(sample.timestampMs)
                    ?: autoReleaseCountedTakeoffIfNeeded(sample.timestampMs, false, "auto_landing_reset")
                    ?: noCountDiagnosticEventIfNeeded(sample.timestampMs)
                // A normal latch release uses the landing-specific re-anchor. The drift re-anchor
                // returns null unless motionState is Ready by this point.
                val landingResetEvent = when (releaseEvent) {
                    "takeoff_latch_released" -> reanchorCountingBaselineAfterReleasedLandingIfNeeded(
                        frameState = frameState,
                        metrics = metrics,
                        timestampMs = sample.timestampMs
                    ) ?: releaseEvent
                    else -> reanchorCountingBaselineAfterDriftIfNeeded(
                        frameState = frameState,
                        metrics = metrics,
                        timestampMs = sample.timestampMs
                    ) ?: releaseEvent
                }
                return false to counterDiagnostics(
                    metrics = metrics,
                    timestampMs = sample.timestampMs,
                    frameState = frameState,
                    event = landingResetEvent
                )
            }
            is MotionState.WaitingForTakeoffDrop -> {
                // In this state a missing frame counts as the signal having dropped.
                if (frameState == null) {
                    motionState = MotionState.Ready
                    return false to counterDiagnostics(
                        metrics = metrics,
                        timestampMs = sample.timestampMs,
                        event = "takeoff_signal_dropped"
                    )
                }
                if (takeoffTrigger != null) {
                    if (shouldCountRenewedTakeoffSignal(frameState, sample.timestampMs) && countTakeoff(sample.timestampMs)) {
                        motionState = MotionState.CountedTakeoff(
                            startedAtMs = sample.timestampMs,
                            trigger = takeoffTrigger
                        )
                        return true to counterDiagnostics(
                            metrics = metrics,
                            timestampMs = sample.timestampMs,
                            frameState = frameState,
                            event = "count_takeoff_renewed_signal"
                        )
                    }
                    return false to counterDiagnostics(
                        metrics = metrics,
                        timestampMs = sample.timestampMs,
                        frameState = frameState,
                        event = if (sample.timestampMs - currentState.startedAtMs >= 1_000.0) {
                            lastNoCountDiagnosticLoggedAtMs = null
                            "takeoff_signal_stuck_waiting_drop"
                        } else {
                            noCountDiagnosticEventIfNeeded(sample.timestampMs)
                        }
                    )
                }
                motionState = MotionState.Ready
                return false to counterDiagnostics(
                    metrics = metrics,
                    timestampMs = sample.timestampMs,
                    frameState = frameState,
                    event = "takeoff_signal_dropped"
                )
            }
        }
    }

    private fun recordSuppressedTakeoffIfNeeded(
        frameState: MotionFrameState?
    ) {
        // No frame or no reason means nothing is recorded.
        val suppressedReason = frameState?.suppressedTakeoffReason ?: return
        val rawValue = suppressedReason.rawValue
        val currentCount = suppressedTakeoffReasonCounts[rawValue] ?: 0
        suppressedTakeoffReasonCounts[rawValue] = currentCount + 1
    }

    private fun shouldCountRenewedTakeoffSignal(
        frameState: MotionFrameState,
        timestampMs: Double
    ): Boolean {
        if (frameState.takeoffTrigger == null) return false
        // Without an earlier count a renewed signal is never counted.
        val lastCountMs = lastCountTimestampMs ?: return false
        // Renewed counts need at least automaticLandingResetMs since the last count.
        if (timestampMs - lastCountMs < config.automaticLandingResetMs) {
            return false
        }
        // The body must still be rising. For example, threshold 0.02 needs 0.0036, but threshold
        // 0.01 gives 0.0018, so the 0.002 floor applies. A missing rise reads as 0 and fails.
        val minimumFreshRise = max(frameState.takeoffThreshold * 0.18, 0.002)
        if ((frameState.rawBodyRiseSinceLastFrame ?: 0.0) < minimumFreshRise) {
            return false
        }
        // The larger of smoothed and raw displacement must reach 1.2× threshold, e.g. 0.024 for
        // 0.02.
        val bodyRose = max(frameState.bodyDisplacement, frameState.rawBodyDisplacement) >= frameState.takeoffThreshold * 1.2
        return bodyRose || hasBilateralRenewedKneeRise(frameState) || frameState.kneeAssistedFootTakeoff
    }

    private fun hasBilateralRenewedKneeRise(frameState: MotionFrameState): Boolean {
        // Both knees are required. If either is missing the check is false.
        val leftKneeRise = frameState.leftKneeDisplacement ?: return false
        val rightKneeRise = frameState.rightKneeDisplacement ?: return false
        // For example, a knee threshold of 0.03 requires 0.0345 on each side.
        val threshold = frameState.kneeTakeoffThreshold * 1.15
        return leftKneeRise >= threshold && rightKneeRise >= threshold
    }

    private fun adaptBaselineIfStable(
        frameState: MotionFrameState?,
        metrics: TiduanJumpRopePoseMetrics
    ) {
        // Only Ready frames without a trigger adapt the baseline, so the reference never follows a
        // jump.
        if (motionState !is MotionState.Ready) return
        if (frameState == null || frameState.takeoffTrigger != null) return
        // Feet back near baseline allow the full baseline to adapt. Otherwise only the body
        // baseline adapts, and only for a return candidate.
        if (frameState.feetNearBaseline) {
            slowlyAdaptBaseline(metrics)
            return
        }
        if (frameState.returnCandidate) {
            slowlyAdaptBodyBaseline(metrics)
        }
    }

    private fun reanchorCountingBaselineAfterDriftIfNeeded(
        frameState: MotionFrameState?,
        metrics: TiduanJumpRopePoseMetrics,
        timestampMs: Double
    ): String? {
        if (!shouldReanchorCountingBaselineAfterDrift(frameState, metrics, timestampMs)) return null

        // Replaces rather than merges the reference heights, then resets the baseline, starts the
        // cooldown and recovery, and forces Ready.
        countingReferenceHeights = referenceHeights(metrics)
        resetMotionBaseline(metrics)
        lastCountingDriftReanchorAtMs = timestampMs
        startPostReanchorRecovery(timestampMs)
        lastNoCountDiagnosticLoggedAtMs = null
        motionState = MotionState.Ready
        return "counting_baseline_reanchored_after_drift"
    }

    private fun shouldReanchorCountingBaselineAfterDrift(
        frameState: MotionFrameState?,
        metrics: TiduanJumpRopePoseMetrics,
        timestampMs: Double
    ): Boolean {
        // Every gate must pass: armed, Ready, no trigger, usable full-body pose, cooldown expired
        // and a landing-like frame.
        if (
            !isCountingMotionArmed ||
            motionState !is MotionState.Ready ||
            frameState == null ||
            frameState.takeoffTrigger != null ||
            !isCountingRearmPoseUsable(metrics) ||
            metrics.poseSupport != TiduanJumpRopePoseSupport.FullBody ||
            !isCountingDriftReanchorCooldownExpired(timestampMs) ||
            !isLandingLikeForDriftReanchor(frameState)
        ) {
            return false
        }

        val hasScaleDrift = hasCountingScaleDrift(metrics)
        val hasFootBaselineOffset = hasPersistentFootBaselineOffset(frameState)
        if (!hasScaleDrift && !hasFootBaselineOffset) return false

        // With no no-count duration available, the wait requirement counts as satisfied.
        val noCountFrameMs = noCountDurationMs(timestampMs) ?: Double.MAX_VALUE
        // A persistent foot offset, or feet near baseline, re-anchors without waiting out
        // countingDriftReanchorNoCountMs.
        return noCountFrameMs >= config.countingDriftReanchorNoCountMs ||
            frameState.feetNearBaseline ||
            hasFootBaselineOffset
    }

}
