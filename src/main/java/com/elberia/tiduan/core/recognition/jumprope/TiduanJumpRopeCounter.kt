package com.elberia.tiduan.core.recognition.jumprope

import kotlin.math.max

/**
 * Frame-driven state machine that moves DetectingPerson, then Preparing (countdown), then
 * Counting; one observe call per pose sample.
 */
class TiduanJumpRopeCounter(
    private val config: TiduanJumpRopeCounterConfig = TiduanJumpRopeCounterConfig.default,
    private val sensitivity: TiduanJumpRopeRecognitionSensitivity = TiduanJumpRopeRecognitionSensitivity.Balanced,
) {
    private companion object {
        const val CountingDriftReanchorCooldownMs = 500.0
        const val CountingRearmStableFrameCount = 2
        const val CountingReentryCalibrationExtensionMs = 350.0
        const val MaximumConsecutiveLowerBodyCountingPoseMs = 2400.0
        const val MaximumCountingReentryCalibrationMs = 1600.0
        const val MaximumDegradedHipToFootHeightRatio = 0.86
        const val MaximumStandingHipAnkleOffset = 0.08
        const val MaximumStandingHipAnkleOffsetRatio = 0.45
        const val MaximumStandingHipLevelDifferenceRatio = 0.08
        const val MaximumStandingShoulderHipOffset = 0.06
        const val MaximumStandingShoulderHipOffsetRatio = 0.35
        const val MaximumStandingShoulderLevelDifferenceRatio = 0.1
        const val MaximumStandingShoulderY = 0.88
        const val MinimumDegradedHipToFootHeightRatio = 0.42
        const val MinimumStandingAnkleY = 0.06
        const val MinimumStandingHipToAnkleHeightRatio = 0.43
        const val PostLatchReleaseWeakRetakeoffGuardMs = 80.0
        const val StuckTakeoffSignalRearmMs = 1000.0
    }

    var acceptedPoseFrameCount: Int = 0
        private set
    var droppedPoseFrameCount: Int = 0
        private set
    var poseFrameCount: Int = 0
        private set
    var poseLostDurationMs: Double = 0.0
        private set
    private var baselineBodyCenterY: Double? = null
    private var baselineLeftFootY: Double? = null
    private var baselineLeftKneeY: Double? = null
    private var baselineRightFootY: Double? = null
    private var baselineRightKneeY: Double? = null
    private var count: Int = 0
    private var countingCalibrationEndsAtMs: Double? = null
    private var countingRearmCandidate: CountingRearmCandidate? = null
    private var countingReentryCalibration: CountingReentryCalibration? = null
    private var didRefreshPreCountingReference: Boolean = false
    private var isCountingMotionArmed: Boolean = false
    private var lastAcceptedTimestampMs: Double? = null
    private var lastCountTimestampMs: Double? = null
    private var lastCountingDriftReanchorAtMs: Double? = null
    private var lastFullBodyCountingPoseAtMs: Double? = null
    private var lastLowerBodyCountingPoseAtMs: Double? = null
    private var lastMotionCenterY: Double? = null
    private var lastNoCountDiagnosticLoggedAtMs: Double? = null
    private var lastStandingCenterX: Double? = null
    private var lastTakeoffLatchReleasedAtMs: Double? = null
    private var longestPoseLostWindowMs: Double = 0.0
    private var lowerBodyRecoveryStartedAtMs: Double? = null
    private var poseLostStartedAtMs: Double? = null
    private var poseLostWindowCount: Int = 0
    private var postReanchorRecoveryEndsAtMs: Double? = null
    private var requiresCountingRearmStability: Boolean = false
    private var smoothedBodyCenterY: Double? = null
    private var stableStandingStartedAtMs: Double? = null
    private var countingReferenceHeights: CountingReferenceHeights = CountingReferenceHeights()
    private var flowState: FlowState = FlowState.DetectingPerson
    private var motionState: MotionState = MotionState.Ready
    private var suppressedTakeoffReasonCounts: MutableMap<String, Int> = linkedMapOf()

    /**
     * Returns every counter, baseline and statistic to its initial state, including the jump count
     * and the frame tallies.
     */
    fun reset() {
        clearMotionBaselines()
        count = 0
        countingCalibrationEndsAtMs = null; countingReentryCalibration = null
        countingRearmCandidate = null
        countingReferenceHeights = CountingReferenceHeights()
        didRefreshPreCountingReference = false
        flowState = FlowState.DetectingPerson
        isCountingMotionArmed = false
        lastAcceptedTimestampMs = null; lastCountTimestampMs = null
        lastCountingDriftReanchorAtMs = null
        clearCountingPoseSupportTracking()
        lastNoCountDiagnosticLoggedAtMs = null; lastStandingCenterX = null
        lastTakeoffLatchReleasedAtMs = null
        motionState = MotionState.Ready
        poseLostStartedAtMs = null; poseLostWindowCount = 0; longestPoseLostWindowMs = 0.0
        postReanchorRecoveryEndsAtMs = null; requiresCountingRearmStability = false
        stableStandingStartedAtMs = null
        suppressedTakeoffReasonCounts = linkedMapOf()
        acceptedPoseFrameCount = 0; droppedPoseFrameCount = 0; poseFrameCount = 0
        poseLostDurationMs = 0.0
    }

    /**
     * Restarts the countdown from timestampMs but keeps the jump count, frame statistics and
     * motion baselines, which only reset() clears. Does nothing while still detecting a person.
     */
    fun reanchorPreparationCountdown(timestampMs: Double) {
        when (flowState) {
            FlowState.DetectingPerson -> return
            is FlowState.Preparing, is FlowState.Counting -> {}
        }
        flowState = FlowState.Preparing(timestampMs, config.prepareCountdownMs + timestampMs)
        countingCalibrationEndsAtMs = null; countingReentryCalibration = null
        countingRearmCandidate = null
        countingReferenceHeights = CountingReferenceHeights()
        didRefreshPreCountingReference = false; isCountingMotionArmed = false
        motionState = MotionState.Ready
        lastCountTimestampMs = null; lastCountingDriftReanchorAtMs = null
        lastTakeoffLatchReleasedAtMs = null; postReanchorRecoveryEndsAtMs = null
        clearCountingPoseSupportTracking()
        lastNoCountDiagnosticLoggedAtMs = null
        requiresCountingRearmStability = false
    }

    /**
     * Each call lands in exactly one of the accepted or dropped tallies, so poseFrameCount equals
     * their sum.
     */
    fun observe(sample: TiduanPoseSample): TiduanJumpRopeCounterOutput {
        poseFrameCount++
        val metrics = when (flowState) {
            // Before counting, a frame is only usable if it passes the stricter standing checks;
            // during counting the counting metrics decide.
            FlowState.DetectingPerson, is FlowState.Preparing -> standingPoseMetrics(sample)
            is FlowState.Counting -> countingPoseMetrics(sample)
        }
        if (metrics == null) {
            droppedPoseFrameCount++
            return handleDroppedPose(sample.timestampMs)
        }
        acceptedPoseFrameCount++
        lastAcceptedTimestampMs = sample.timestampMs
        // Pose-support timestamps only matter while counting, so they are not touched in earlier
        // phases.
        if (flowState is FlowState.Counting) updateCountingPoseSupportTracking(metrics, sample.timestampMs)
        closePoseLostWindow(sample.timestampMs)
        return when (val state = flowState) {
            FlowState.DetectingPerson -> observeDetectingPerson(sample, metrics)
            is FlowState.Preparing -> observePreparing(sample, metrics, state.startedAtMs, state.endsAtMs)
            is FlowState.Counting -> observeCounting(sample, metrics, state.startedAtMs)
        }
    }

    /**
     * Elapsed time is reported only while counting and only when nowMs is given; a nowMs before
     * the counting start yields 0.
     */
    fun summary(nowMs: Double? = null): TiduanJumpRopeRecognitionSummary {
        val elapsedMs = when (val state = flowState) {
            is FlowState.Counting -> if (nowMs != null) max(0.0, nowMs - state.startedAtMs) else 0.0
            FlowState.DetectingPerson, is FlowState.Preparing -> 0.0
        }
        return TiduanJumpRopeRecognitionSummary(
            acceptedPoseFrameCount = acceptedPoseFrameCount,
            algorithmVersion = "ios-jump-rope-pose-v18",
            countedJumps = count,
            droppedPoseFrameCount = droppedPoseFrameCount,
            elapsedMs = elapsedMs,
            longestPoseLostWindowMs = longestPoseLostWindowMs,
            observedPoseFrameCount = poseFrameCount,
            poseLostWindowCount = poseLostWindowCount,
            poseLostDurationMs = poseLostDurationMs,
            suppressedTakeoffReasonCounts = suppressedTakeoffReasonCounts.toMap(),
        )
    }

    /**
     * The standing baseline is fed on every accepted frame, whether or not the pose is yet stable
     * enough to start the countdown.
     */
    private fun observeDetectingPerson(sample: TiduanPoseSample, metrics: TiduanJumpRopePoseMetrics): TiduanJumpRopeCounterOutput {
        updateStandingBaseline(metrics)
        if (isStandingStable(sample, metrics)) {
            flowState = FlowState.Preparing(sample.timestampMs, sample.timestampMs + config.prepareCountdownMs)
            isCountingMotionArmed = false
            // Motion is disarmed and its baseline re-seeded here so the countdown starts from this
            // standing frame.
            resetMotionBaseline(metrics)
            return output(
                phase = TiduanJumpRopeCounterPhase.Preparing(config.prepareCountdownMs),
                metrics = metrics, didStartPreparing = true,
                guideText = "准备开始",
            )
        }
        return output(
            phase = TiduanJumpRopeCounterPhase.DetectingPerson,
            metrics = metrics,
            guideText = "请全身入镜并站稳",
        )
    }

    private fun observePreparing(sample: TiduanPoseSample, metrics: TiduanJumpRopePoseMetrics, startedAtMs: Double, endsAtMs: Double): TiduanJumpRopeCounterOutput {
        // Restart detection when the pose was lost too long or the person no longer stands
        val lastAccepted = lastAcceptedTimestampMs ?: sample.timestampMs
        if (sample.timestampMs - lastAccepted > config.poseLostGraceMs) {
            return resetToDetectingPerson(sample.timestampMs)
        }
        // Leaving the standing pose at any point in the countdown restarts detection.
        if (!isPoseStanding(metrics)) {
            return resetToDetectingPerson(sample.timestampMs)
        }
        if (shouldUsePreparingBaselineSample(metrics)) updateStandingBaseline(metrics)
        val remainingMs = max(0.0, endsAtMs - sample.timestampMs)
        // The pre-counting reference is refreshed only before the countdown ends and only from
        // frames that also qualify as baseline samples.
        if (sample.timestampMs < endsAtMs && shouldUsePreparingBaselineSample(metrics) &&
            shouldRefreshPreCountingReference(remainingMs)
        ) {
            refreshPreCountingReference(metrics)
        }
        if (sample.timestampMs >= endsAtMs) {
            // Counting is anchored at endsAtMs, not at the frame time, so a late frame shows its
            // overshoot as elapsed time. Example: endsAtMs 5000 and a frame at 5040 report 40 ms.
            flowState = FlowState.Counting(endsAtMs)
            fillCountingReferenceHeights(metrics)
            lastFullBodyCountingPoseAtMs = sample.timestampMs
            motionState = MotionState.Ready
            isCountingMotionArmed = shouldArmCountingMotion(metrics)
            lastCountTimestampMs = null
            lastNoCountDiagnosticLoggedAtMs = null
            requiresCountingRearmStability = false
            // A baseline gathered during preparation is kept; only a missing one is seeded from
            // this frame.
            if (baselineBodyCenterY == null) resetMotionBaseline(metrics)
            if (isCountingMotionArmed) {
                armCountingMotion(metrics)
                // Calibration runs from the scheduled start, so with calibrationDurationMs 1000
                // and endsAtMs 5000 it ends at 6000 regardless of frame timing.
                countingCalibrationEndsAtMs = config.calibrationDurationMs + endsAtMs
            } else countingCalibrationEndsAtMs = null
            return output(
                phase = TiduanJumpRopeCounterPhase.Counting(sample.timestampMs - endsAtMs),
                metrics = metrics, didStart = true,
                guideText = "开始跳绳",
                diagnostics = counterDiagnostics(
                    metrics, sample.timestampMs,
                    event = if (isCountingMotionArmed) "counting_started_armed" else "counting_started_waiting_return",
                ),
            )
        }
        val elapsedMs = max(0.0, sample.timestampMs - startedAtMs)
        return output(
            phase = TiduanJumpRopeCounterPhase.Preparing(max(remainingMs, config.prepareCountdownMs - elapsedMs)),
            metrics = metrics,
            guideText = prepareGuideText(remainingMs),
        )
    }

    private fun observeCounting(sample: TiduanPoseSample, metrics: TiduanJumpRopePoseMetrics, startedAtMs: Double): TiduanJumpRopeCounterOutput {
        if (!isCountingMotionArmed) {
            // After a return to frame, arming waits for a standing pose that holds across frames;
            // any frame that is not standing clears the candidate and the streak starts over.
            val event = if (requiresCountingRearmStability) {
                standingPoseMetrics(sample)?.takeIf { isPoseStanding(it) }?.let { standingMetrics ->
                    if (updateCountingRearmCandidate(standingMetrics)) {
                        // The reference heights are taken again from the standing pose, and the
                        // re-entry calibration takes the place of the normal calibration window.
                        countingReferenceHeights = referenceHeights(standingMetrics)
                        armCountingMotion(standingMetrics)
                        countingCalibrationEndsAtMs = null
                        startCountingReentryCalibration(sample.timestampMs)
                        requiresCountingRearmStability = false
                        countingRearmCandidate = null
                        "counting_motion_rearmed_after_return"
                    } else "counting_motion_waiting_rearm"
                } ?: run { countingRearmCandidate = null; "counting_reentry_waiting_stable_pose" }
            } else when {
                // Without the stability requirement, motion arms on the first frame whose metrics
                // allow it.
                shouldArmCountingMotion(metrics) -> {
                    armCountingMotion(metrics)
                    countingCalibrationEndsAtMs = null
                    "counting_motion_armed_after_return"
                }
                else -> autoReleaseCountedTakeoffIfNeeded(sample.timestampMs, true, "auto_landing_reset_waiting_signal_drop")
                    ?: noCountDiagnosticEventIfNeeded(sample.timestampMs)
            }
            return output(
                phase = TiduanJumpRopeCounterPhase.Counting(max(0.0, sample.timestampMs - startedAtMs)),
                metrics = metrics, guideText = "识别中",
                diagnostics = counterDiagnostics(metrics, sample.timestampMs, event = event),
            )
        }
        // A running re-entry calibration can take the whole frame and return early.
        observeCountingReentryCalibrationIfNeeded(sample, metrics, startedAtMs)?.let { return it }
        // No jump is counted during calibration; only frames chosen by
        // shouldUseCountingCalibrationSample adjust the baseline.
        if (isCountingCalibrationActive(sample.timestampMs)) {
            if (shouldUseCountingCalibrationSample(metrics)) calibrateCountingBaseline(metrics)
            return output(
                phase = TiduanJumpRopeCounterPhase.Counting(max(0.0, sample.timestampMs - startedAtMs)),
                metrics = metrics, guideText = "识别中",
                diagnostics = counterDiagnostics(
                    metrics, sample.timestampMs,
                    event = noCountDiagnosticEventIfNeeded(sample.timestampMs),
                ),
            )
        }
        val (didCount, jumpDiagnostics) = updateJumpCount(sample, metrics)
        return output(
            phase = TiduanJumpRopeCounterPhase.Counting(max(0.0, sample.timestampMs - startedAtMs)),
            metrics = metrics,
            didCount = didCount,
            guideText = "识别中",
            diagnostics = jumpDiagnostics,
        )
    }

    private fun handleDroppedPose(timestampMs: Double): TiduanJumpRopeCounterOutput {
        // Set only on the first dropped frame, so the gap below is measured from the start of the
        // loss and not from the previous drop.
        if (poseLostStartedAtMs == null) poseLostStartedAtMs = timestampMs
        return when (flowState) {
            FlowState.DetectingPerson ->
                output(phase = TiduanJumpRopeCounterPhase.DetectingPerson, metrics = null, guideText = "请全身入镜并站稳")
            is FlowState.Preparing -> {
                val gap = (poseLostStartedAtMs?.let { timestampMs - it } ?: 0.0)
                // Restarts detection once the pose has been missing longer than poseLostGraceMs
                // during the countdown.
                if (gap > config.poseLostGraceMs) {
                    resetToDetectingPerson(timestampMs)
                } else {
                    output(phase = currentPhase(timestampMs), metrics = null, guideText = "请站稳后开始")
                }
            }
            is FlowState.Counting -> {
                val promptBodyCheck = shouldPromptCountingBodyCheck(timestampMs)
                // When the body check is prompted, motion tracking is cleared and no takeoff is
                // auto-released; otherwise the loss is reported as tolerated.
                if (promptBodyCheck) clearMotionTrackingAfterPoseLoss()
                val event = if (promptBodyCheck) null else autoReleaseCountedTakeoffIfNeeded(timestampMs, false, "auto_landing_reset")
                output(
                    phase = currentPhase(timestampMs), metrics = null,
                    guideText = if (promptBodyCheck) "请回到镜头前" else "识别中",
                    isPoseLossTolerated = !promptBodyCheck,
                    diagnostics = counterDiagnostics(null, timestampMs, event = event),
                )
            }
        }
    }

}
