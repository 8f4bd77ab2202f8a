/*
 * Counts rope-skipping jumps from a stream of pose samples, one observe call per frame, and
 * returns the phase, the running count, guide text and optional diagnostics. observe picks a
 * metrics extractor by flow state, tracks pose-loss windows, then runs the detecting, preparing or
 * counting handler. During counting a second state machine (Ready, CountedTakeoff,
 * WaitingForTakeoffDrop) turns each frame's body, foot and knee rise over adaptive baselines into
 * a takeoff trigger or a suppression reason. Every decision reads and writes shared mutable fields
 * without synchronization, and elapsed times are differences of sample timestamps, so samples are
 * expected one at a time in timestamp order. Larger y means higher in this code, so a positive
 * displacement means rising.
 */
package com.elberia.tiduan.core.recognition.jumprope

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Frame-driven state machine that moves DetectingPerson, then Preparing (countdown), then
 * Counting; one observe call per pose sample.
 * Per-frame jump rope counter. It moves through person detection, preparation and counting, and
 * counts takeoffs against body, foot and knee baselines.
 */
class TiduanJumpRopeCounter(
    private val config: TiduanJumpRopeCounterConfig = TiduanJumpRopeCounterConfig.Default,
    private val sensitivity: TiduanJumpRopeRecognitionSensitivity = TiduanJumpRopeRecognitionSensitivity.Balanced,
) {
    /**
     * Tuning constants used inside the counter; names ending in Ms are durations in milliseconds,
     * and the rest are either ratios of pose bounds or absolute y limits in keypoint units.
     */
    private companion object {
        /**
         * Minimum gap between two baseline re-anchors, checked by
         * isCountingDriftReanchorCooldownExpired, so a re-anchor at 4000 ms blocks the next one
         * until 4500 ms.
         */
        const val CountingDriftReanchorCooldownMs = 500.0
        /**
         * Number of consecutive consistent standing frames that updateCountingRearmCandidate needs
         * before counting re-arms after motion tracking was cleared.
         */
        const val CountingRearmStableFrameCount = 2
        /**
         * How far past a non-standing sample the re-entry calibration window is pushed;
         * MaximumCountingReentryCalibrationMs caps the window at 1600 ms after its start.
         */
        const val CountingReentryCalibrationExtensionMs = 350.0
        /**
         * Longest run of lower-body-only counting frames accepted, measured from the last
         * full-body frame before the run.
         */
        const val MaximumConsecutiveLowerBodyCountingPoseMs = 2400.0
        const val MaximumCountingReentryCalibrationMs = 1600.0
        /**
         * Bounds on the lower-body height as a share of the stored full-body height; with a 0.6
         * reference, a degraded frame needs a hip-to-ankle span between 0.252 and 0.516.
         */
        const val MaximumDegradedHipToFootHeightRatio = 0.86
        /**
         * Each horizontal standing check uses the larger of bounds width times the ratio and the
         * absolute offset, so narrow boxes still get a floor tolerance.
         */
        const val MaximumStandingHipAnkleOffset = 0.08
        const val MaximumStandingHipAnkleOffsetRatio = 0.45
        /**
         * Hip tilt limit as a share of bounds height; shoulders get the wider 0.1 share.
         */
        const val MaximumStandingHipLevelDifferenceRatio = 0.08
        const val MaximumStandingShoulderHipOffset = 0.06
        const val MaximumStandingShoulderHipOffsetRatio = 0.35
        const val MaximumStandingShoulderLevelDifferenceRatio = 0.1
        /**
         * Absolute y limits for strict standing metrics: the shoulder center must be at or below
         * 0.88 and the ankle center at or above 0.06.
         */
        const val MaximumStandingShoulderY = 0.88
        const val MinimumDegradedHipToFootHeightRatio = 0.42
        const val MinimumStandingAnkleY = 0.06
        /**
         * Minimum ratio of hip-to-ankle span to bounds height; a pose with a shorter lower body is
         * rejected as a standing pose.
         */
        const val MinimumStandingHipToAnkleHeightRatio = 0.43
        /**
         * Window after a latch release in which a takeoff signal without a clear rise or bilateral
         * foot support is ignored.
         */
        const val PostLatchReleaseWeakRetakeoffGuardMs = 80.0
        const val StuckTakeoffSignalRearmMs = 1000.0
    }

    /**
     * Invariant: poseFrameCount equals acceptedPoseFrameCount plus droppedPoseFrameCount, because
     * observe increments poseFrameCount and then exactly one of the other two; only reset zeroes
     * them.
     */
    var acceptedPoseFrameCount: Int = 0
        private set
    var droppedPoseFrameCount: Int = 0
        private set
    var poseFrameCount: Int = 0
        private set
    /**
     * Sum of closed pose-loss windows; a window still open is not included until an accepted frame
     * closes it, and a window discarded by resetToDetectingPerson is never added.
     */
    var poseLostDurationMs: Double = 0.0
        private set
    /**
     * Baselines are the resting y values that displacements are measured against; null means not
     * yet seeded, and the matching displacement then comes out null.
     */
    private var baselineBodyCenterY: Double? = null
    private var baselineLeftFootY: Double? = null
    private var baselineLeftKneeY: Double? = null
    private var baselineRightFootY: Double? = null
    private var baselineRightKneeY: Double? = null
    /**
     * Only countTakeoff increases this; reset clears it, while reanchorPreparationCountdown and
     * resetToDetectingPerson keep it, so a restarted countdown continues the tally.
     */
    private var count: Int = 0
    /**
     * While a sample timestamp is below this, an armed counter calibrates its baseline instead of
     * counting; null means there is no calibration window.
     */
    private var countingCalibrationEndsAtMs: Double? = null
    /**
     * Pose being confirmed for re-arming; its stableFrameCount grows while successive frames stay
     * within tolerance.
     */
    private var countingRearmCandidate: CountingRearmCandidate? = null
    /**
     * Open re-entry calibration window started on re-arm; frames that are not standing can push
     * its end later.
     */
    private var countingReentryCalibration: CountingReentryCalibration? = null
    /**
     * Makes the reference refresh near the end of the countdown happen at most once per preparing
     * phase.
     */
    private var didRefreshPreCountingReference: Boolean = false
    /**
     * False means counting frames only try to arm and never count; armCountingMotion and
     * calibrateCountingBaseline set it to true.
     */
    private var isCountingMotionArmed: Boolean = false
    private var lastAcceptedTimestampMs: Double? = null
    /**
     * Time of the last counted jump. It feeds the minimum interval, renewed-signal gating,
     * no-count durations and the body-check prompt, which fall back to the counting start when it
     * is null.
     */
    private var lastCountTimestampMs: Double? = null
    private var lastCountingDriftReanchorAtMs: Double? = null
    /**
     * Last frames with full-body and lower-body counting metrics;
     * shouldAcceptDegradedLowerBodyCountingPose uses them to allow short lower-body-only runs.
     */
    private var lastFullBodyCountingPoseAtMs: Double? = null
    private var lastLowerBodyCountingPoseAtMs: Double? = null
    /**
     * Previous frame's raw motion center, from which the raw per-frame rise is taken.
     */
    private var lastMotionCenterY: Double? = null
    /**
     * Rate limit for no_count_watch events, at most one per 1000 ms.
     */
    private var lastNoCountDiagnosticLoggedAtMs: Double? = null
    private var lastStandingCenterX: Double? = null
    /**
     * Time the last counted takeoff latch was released; countTakeoff clears it, so the
     * post-release rules apply only until the next count.
     */
    private var lastTakeoffLatchReleasedAtMs: Double? = null
    private var longestPoseLostWindowMs: Double = 0.0
    /**
     * Start of the current lower-body-only run, copied from the last full-body time when the run
     * begins.
     */
    private var lowerBodyRecoveryStartedAtMs: Double? = null
    /**
     * Start of the open pose-loss window, set on the first dropped frame of a run.
     */
    private var poseLostStartedAtMs: Double? = null
    private var poseLostWindowCount: Int = 0
    /**
     * End of the window after a re-anchor in which hasPostReanchorRecoveryTakeoff may accept a
     * takeoff.
     */
    private var postReanchorRecoveryEndsAtMs: Double? = null
    /**
     * Set when pose loss during a long no-count run clears tracking; while true, arming needs a
     * stable standing pose and not merely a quiet one.
     */
    private var requiresCountingRearmStability: Boolean = false
    /**
     * Exponential average of the motion center that body displacement is based on;
     * updateStandingBaseline only seeds it, it never averages it.
     */
    private var smoothedBodyCenterY: Double? = null
    /**
     * Start of the current steady-standing run while detecting a person.
     */
    private var stableStandingStartedAtMs: Double? = null
    private var countingReferenceHeights: CountingReferenceHeights = CountingReferenceHeights()
    private var flowState: FlowState = FlowState.DetectingPerson
    private var motionState: MotionState = MotionState.Ready
    /**
     * linkedMapOf keeps first-seen order, so the summary lists suppression reasons in the order
     * they first occurred.
     */
    private var suppressedTakeoffReasonCounts: MutableMap<String, Int> = linkedMapOf()

    /**
     * Returns the counter to its freshly built state so the instance can start a new session;
     * config and sensitivity stay as they are.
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
     * Restarts the countdown at timestampMs but keeps the count, the motion baselines and the
     * pose-loss statistics. It is ignored while still detecting a person, so it only acts after
     * someone was seen standing.
     */
    fun reanchorPreparationCountdown(timestampMs: Double) {
        when (flowState) {
            FlowState.DetectingPerson -> return
            is FlowState.Preparing, is FlowState.Counting -> {}
        }
        // endsAtMs is the countdown length plus timestampMs, the same shape as the Preparing built
        // in observeDetectingPerson.
        flowState = FlowState.Preparing(timestampMs, config.prepareCountdownMs + timestampMs)
        countingCalibrationEndsAtMs = null; countingReentryCalibration = null
        countingRearmCandidate = null
        // Reference heights are emptied so the countdown refresh and the switch to counting store
        // new ones.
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
     * Handles one pose sample and returns the output for that frame; every call counts as a pose
     * frame, whether or not metrics can be built.
     */
    fun observe(sample: TiduanPoseSample): TiduanJumpRopeCounterOutput {
        poseFrameCount++
        val metrics = when (flowState) {
            FlowState.DetectingPerson, is FlowState.Preparing -> standingPoseMetrics(sample)
            is FlowState.Counting -> countingPoseMetrics(sample)
        }
        // A frame without usable metrics opens or extends a pose-loss window and never reaches the
        // flow handlers.
        if (metrics == null) {
            droppedPoseFrameCount++
            return handleDroppedPose(sample.timestampMs)
        }
        acceptedPoseFrameCount++
        if (flowState is FlowState.Counting) updateCountingPoseSupportTracking(metrics, sample.timestampMs)
        // Closing the loss window first lets a loss that ends during a long no-count run disarm
        // counting before observeCounting sees this frame.
        closePoseLostWindow(sample.timestampMs)
        // lastAcceptedTimestampMs is set only after the handler runs, so observePreparing compares
        // this sample with the previous accepted one.
        return when (val state = flowState) {
            FlowState.DetectingPerson -> observeDetectingPerson(sample, metrics)
            is FlowState.Preparing -> observePreparing(sample, metrics, state.startedAtMs, state.endsAtMs)
            is FlowState.Counting -> observeCounting(sample, metrics, state.startedAtMs)
        }.also { lastAcceptedTimestampMs = sample.timestampMs }
    }

    /**
     * Builds a snapshot of the counters. Exercise duration is nowMs minus the counting start,
     * clamped at zero: counting from 5000 ms and asked at 12000 ms reports 7000, and any other
     * state or a null nowMs gives 0.
     */
    fun summary(nowMs: Double? = null): TiduanJumpRopeRecognitionSummary {
        val elapsedMs = when (val state = flowState) {
            is FlowState.Counting -> if (nowMs != null) max(0.0, nowMs - state.startedAtMs) else 0.0
            FlowState.DetectingPerson, is FlowState.Preparing -> 0.0
        }
        // algorithmVersion is a fixed tag in the summary and does not change with config or
        // sensitivity.
        return TiduanJumpRopeRecognitionSummary(
            acceptedPoseFrameCount = acceptedPoseFrameCount,
            algorithmVersion = "ios-jump-rope-pose-v18",
            countedJumps = count,
            droppedPoseFrameCount = droppedPoseFrameCount,
            exerciseDurationMs = elapsedMs,
            longestPoseLostWindowMs = longestPoseLostWindowMs,
            poseFrameCount = poseFrameCount,
            poseLostWindowCount = poseLostWindowCount,
            poseLostDurationMs = poseLostDurationMs,
            suppressedTakeoffReasonCounts = suppressedTakeoffReasonCounts.toMap(),
        )
    }

    /**
     * The standing baseline adapts on every accepted detection frame; once standing is stable, the
     * flow enters Preparing and the baselines snap to this frame.
     */
    private fun observeDetectingPerson(sample: TiduanPoseSample, metrics: TiduanJumpRopePoseMetrics): TiduanJumpRopeCounterOutput {
        updateStandingBaseline(metrics)
        if (isStandingStable(sample, metrics)) {
            flowState = FlowState.Preparing(sample.timestampMs, sample.timestampMs + config.prepareCountdownMs)
            isCountingMotionArmed = false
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

    /**
     * Runs the countdown: it returns to detection on a long gap or a non-standing pose, keeps the
     * baseline fresh on quiet frames, and enters Counting once endsAtMs is reached.
     */
    private fun observePreparing(sample: TiduanPoseSample, metrics: TiduanJumpRopePoseMetrics, startedAtMs: Double, endsAtMs: Double): TiduanJumpRopeCounterOutput {
        // Restart detection when the pose was lost too long or the person no longer stands
        val lastAccepted = lastAcceptedTimestampMs ?: sample.timestampMs
        if (sample.timestampMs - lastAccepted > config.poseLostGraceMs) {
            return resetToDetectingPerson(sample.timestampMs)
        }
        if (!isPoseStanding(metrics)) {
            return resetToDetectingPerson(sample.timestampMs)
        }
        // Frames that already look like a takeoff are skipped, so a hop during the countdown does
        // not lift the baseline.
        if (shouldUsePreparingBaselineSample(metrics)) updateStandingBaseline(metrics)
        val remainingMs = max(0.0, endsAtMs - sample.timestampMs)
        // The refresh runs once inside the last preCountingReferenceRefreshLeadMs of the countdown
        // and resets the motion baseline to that quiet frame.
        if (sample.timestampMs < endsAtMs && shouldUsePreparingBaselineSample(metrics) &&
            shouldRefreshPreCountingReference(remainingMs)
        ) {
            refreshPreCountingReference(metrics)
        }
        // Counting starts at endsAtMs rather than at the sample time, so a sample at 3033 ms for a
        // countdown ending at 3000 ms reports 33 ms elapsed.
        if (sample.timestampMs >= endsAtMs) {
            flowState = FlowState.Counting(endsAtMs)
            // merge keeps stored heights where this frame's heights are null and replaces them
            // where this frame has them.
            fillCountingReferenceHeights(metrics)
            // Seeding the full-body time lets lower-body-only frames be accepted right after the
            // switch.
            lastFullBodyCountingPoseAtMs = sample.timestampMs
            motionState = MotionState.Ready
            // Counting arms only if the person is near the baseline or shows no takeoff motion;
            // otherwise observeCounting waits for a return.
            isCountingMotionArmed = shouldArmCountingMotion(metrics)
            lastCountTimestampMs = null
            lastNoCountDiagnosticLoggedAtMs = null
            requiresCountingRearmStability = false
            if (baselineBodyCenterY == null) resetMotionBaseline(metrics)
            // An armed start opens a calibration window of calibrationDurationMs after the
            // countdown end, and no jumps are counted during it.
            if (isCountingMotionArmed) {
                armCountingMotion(metrics)
                countingCalibrationEndsAtMs = config.calibrationDurationMs + endsAtMs
            } else countingCalibrationEndsAtMs = null
            return output(
                phase = TiduanJumpRopeCounterPhase.Counting(sample.timestampMs - endsAtMs),
                metrics = metrics, didStartCounting = true,
                guideText = "开始跳绳",
                diagnostics = counterDiagnostics(
                    metrics, sample.timestampMs,
                    event = if (isCountingMotionArmed) "counting_started_armed" else "counting_started_waiting_return",
                ),
            )
        }
        // Both terms agree when endsAtMs equals startedAtMs plus the countdown, which holds for
        // every Preparing built in this class.
        val elapsedMs = max(0.0, sample.timestampMs - startedAtMs)
        return output(
            phase = TiduanJumpRopeCounterPhase.Preparing(max(remainingMs, config.prepareCountdownMs - elapsedMs)),
            metrics = metrics,
            guideText = prepareGuideText(remainingMs),
        )
    }

    /**
     * Order matters: an unarmed counter only tries to arm, an open re-entry calibration or
     * calibration window absorbs the frame, and only after both may updateJumpCount count.
     */
    private fun observeCounting(sample: TiduanPoseSample, metrics: TiduanJumpRopePoseMetrics, startedAtMs: Double): TiduanJumpRopeCounterOutput {
        if (!isCountingMotionArmed) {
            // After tracking was cleared, arming recomputes standing metrics, which are stricter
            // than counting metrics, and needs CountingRearmStableFrameCount consistent frames
            // before re-arming.
            val event = if (requiresCountingRearmStability) {
                standingPoseMetrics(sample)?.takeIf { isPoseStanding(it) }?.let { standingMetrics ->
                    if (updateCountingRearmCandidate(standingMetrics)) {
                        // A re-arm takes new reference heights and a new baseline from the
                        // standing pose and opens a re-entry calibration instead of the normal
                        // one.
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
                // Without the stability requirement, any frame that is near the baseline or quiet
                // arms counting; meanwhile a still-latched takeoff may auto-release into
                // WaitingForTakeoffDrop.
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
        // A non-null result means this frame was used for re-entry calibration and must not be
        // counted.
        observeCountingReentryCalibrationIfNeeded(sample, metrics, startedAtMs)?.let { return it }
        // During calibration, quiet frames pull the baselines toward the current pose at weight
        // 0.35.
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
            didCountJump = didCount,
            guideText = "识别中",
            diagnostics = jumpDiagnostics,
        )
    }

    /**
     * Handles a frame without metrics; the loss start is recorded only once per run, so the window
     * is measured from the first dropped frame.
     */
    private fun handleDroppedPose(timestampMs: Double): TiduanJumpRopeCounterOutput {
        if (poseLostStartedAtMs == null) poseLostStartedAtMs = timestampMs
        return when (flowState) {
            FlowState.DetectingPerson ->
                output(phase = TiduanJumpRopeCounterPhase.DetectingPerson, metrics = null, guideText = "请全身入镜并站稳")
            is FlowState.Preparing -> {
                // The gap is measured from the first dropped frame, so with a 1000 ms grace a loss
                // starting at 2000 ms sends Preparing back to detection at the first dropped frame
                // after 3000 ms.
                val gap = (poseLostStartedAtMs?.let { timestampMs - it } ?: 0.0)
                if (gap > config.poseLostGraceMs) {
                    resetToDetectingPerson(timestampMs)
                } else {
                    output(phase = currentPhase(timestampMs), metrics = null, guideText = "请站稳后开始")
                }
            }
            is FlowState.Counting -> {
                // If no jump was counted for longer than countingNoCountBodyCheckDelayMs, motion
                // tracking is cleared, re-arming needs a stable pose, and the guide asks the
                // person to come back.
                val promptBodyCheck = shouldPromptCountingBodyCheck(timestampMs)
                if (promptBodyCheck) clearMotionTrackingAfterPoseLoss()
                // Otherwise a takeoff latched for at least automaticLandingResetMs is released
                // straight to Ready, because there is no signal to wait on.
                val event = if (promptBodyCheck) null else autoReleaseCountedTakeoffIfNeeded(timestampMs, false, "auto_landing_reset")
                // The override keeps the person reported present during short drops while
                // counting, even though metrics are null.
                output(
                    phase = currentPhase(timestampMs), metrics = null,
                    guideText = if (promptBodyCheck) "请回到镜头前" else "识别中",
                    isPersonDetectedOverride = !promptBodyCheck,
                    diagnostics = counterDiagnostics(null, timestampMs, event = event),
                )
            }
        }
    }

    /**
     * Returns to detection but keeps the count and the motion baselines, which go on adapting
     * there; clearing poseLostStartedAtMs discards the open loss window without adding it to the
     * statistics.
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
            guideText = "请全身入镜并站稳"
        )
    }

    /**
     * Phase for frames without metrics: the remaining countdown or the elapsed counting time, both
     * clamped at zero.
     */
    private fun currentPhase(nowMs: Double): TiduanJumpRopeCounterPhase =
        when (val current = flowState) {
            FlowState.DetectingPerson -> TiduanJumpRopeCounterPhase.DetectingPerson
            is FlowState.Preparing -> TiduanJumpRopeCounterPhase.Preparing(max(0.0, current.endsAtMs - nowMs))
            is FlowState.Counting -> TiduanJumpRopeCounterPhase.Counting(max(0.0, nowMs - current.startedAtMs))
        }

    /**
     * True once the pose has stood for stableStandingDurationMs with its center staying within the
     * allowed drift of the x where the run began.
     */
    private fun isStandingStable(sample: TiduanPoseSample, metrics: TiduanJumpRopePoseMetrics): Boolean {
        if (!isPoseStanding(metrics)) {
            stableStandingStartedAtMs = null
            lastStandingCenterX = null
            return false
        }
        // The anchor x is replaced only when a run starts or breaks, so slow drift accumulates
        // against it and ends the run once the total exceeds the limit.
        val previousCenterX = lastStandingCenterX
        if (previousCenterX != null) {
            // For instance, a bounds width of 0.3 with a drift ratio of 0.1 and a floor of 0.02
            // gives an allowed drift of 0.03.
            val allowedDrift = max(
                metrics.bounds.width * config.maximumStandingHorizontalDriftRatio,
                config.minimumStandingHorizontalDrift
            )
            if (abs(metrics.centerX - previousCenterX) > allowedDrift) {
                stableStandingStartedAtMs = sample.timestampMs
                lastStandingCenterX = metrics.centerX
                return false
            }
        } else {
            lastStandingCenterX = metrics.centerX
        }
        // The first steady frame starts the clock, so a single frame never counts as stable unless
        // stableStandingDurationMs is zero or less.
        val stableStartedAtMs = stableStandingStartedAtMs ?: run {
            stableStandingStartedAtMs = sample.timestampMs
            sample.timestampMs
        }
        return sample.timestampMs - stableStartedAtMs >= config.stableStandingDurationMs
    }

    /**
     * Standing here means tall enough in frame and horizontally within the configured band;
     * poseSupport is not checked.
     */
    private fun isPoseStanding(metrics: TiduanJumpRopePoseMetrics): Boolean =
        metrics.bodyHeight >= config.minimumPersonHeightRatio &&
            metrics.centerX in config.minimumStandingCenterX..config.maximumStandingCenterX

    /**
     * Moves the body, foot and knee baselines 10% toward this frame, so a baseline of 0.50 and a
     * reading of 0.60 give 0.51; a null reading leaves its baseline unchanged.
     */
    private fun updateStandingBaseline(metrics: TiduanJumpRopePoseMetrics) {
        val bodyCenterY = metrics.motionCenterY
        val baselineWeight = 0.1
        baselineBodyCenterY = adaptedBaseline(baselineBodyCenterY, bodyCenterY, baselineWeight)
        baselineLeftFootY = adaptedOptionalBaseline(baselineLeftFootY, metrics.leftFootY, baselineWeight)
        baselineLeftKneeY = adaptedOptionalBaseline(baselineLeftKneeY, metrics.leftKneeY, baselineWeight)
        baselineRightFootY = adaptedOptionalBaseline(baselineRightFootY, metrics.rightFootY, baselineWeight)
        baselineRightKneeY = adaptedOptionalBaseline(baselineRightKneeY, metrics.rightKneeY, baselineWeight)
        // The smoothed center is only seeded here; updateJumpCount does the averaging during
        // counting.
        if (smoothedBodyCenterY == null) {
            smoothedBodyCenterY = bodyCenterY
        }
    }

    private fun shouldRefreshPreCountingReference(remainingMs: Double): Boolean =
        !didRefreshPreCountingReference && remainingMs <= config.preCountingReferenceRefreshLeadMs

    /**
     * Replaces the reference heights, snaps the baselines to this frame, and marks the refresh as
     * done for this countdown.
     */
    private fun refreshPreCountingReference(metrics: TiduanJumpRopePoseMetrics) {
        countingReferenceHeights = referenceHeights(metrics)
        didRefreshPreCountingReference = true
        resetMotionBaseline(metrics)
    }

    private fun fillCountingReferenceHeights(metrics: TiduanJumpRopePoseMetrics) {
        countingReferenceHeights.merge(referenceHeights(metrics))
    }

    /**
     * Captures this frame's scale heights as the reference that later frames are checked against
     * for drift and that countingBodyHeight uses for thresholds.
     */
    private fun referenceHeights(metrics: TiduanJumpRopePoseMetrics): CountingReferenceHeights =
        CountingReferenceHeights(
            metrics.countingScaleHeight,
            metrics.lowerBodyHeight
        )

    /**
     * Runs one counting step of the jump latch and returns whether a jump was counted, plus
     * diagnostics for the frame.
     */
    private fun updateJumpCount(
        sample: TiduanPoseSample,
        metrics: TiduanJumpRopePoseMetrics
    ): Pair<Boolean, TiduanJumpRopeCounterDiagnostics?> {
        val rawBodyCenterY = metrics.motionCenterY
        val previousMotionCenterY = lastMotionCenterY
        val previousSmoothedBodyCenterY = smoothedBodyCenterY ?: rawBodyCenterY
        // The smoothed center keeps 65% of its previous value, so 0.40 followed by a raw 0.50
        // gives 0.435.
        val nextSmoothedBodyCenterY = (previousSmoothedBodyCenterY * 0.65) + (rawBodyCenterY * 0.35)
        smoothedBodyCenterY = nextSmoothedBodyCenterY
        lastMotionCenterY = rawBodyCenterY
        // Missing baselines are seeded from this frame, so the first frame after a clear has zero
        // displacement.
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
        // Body displacement uses the smoothed center, while the raw per-frame rise uses this
        // frame's raw center against the previous one.
        val frameState = motionFrameState(
            metrics = metrics,
            smoothedBodyCenterY = nextSmoothedBodyCenterY,
            previousSmoothedBodyCenterY = previousSmoothedBodyCenterY,
            previousMotionCenterY = previousMotionCenterY,
            timestampMs = sample.timestampMs
        )
        val takeoffTrigger = frameState?.takeoffTrigger
        when (val currentState = motionState) {
            // In Ready a takeoff trigger counts a jump and latches CountedTakeoff; countTakeoff
            // may still refuse inside the minimum interval, which leaves the state at Ready.
            MotionState.Ready -> {
                if (takeoffTrigger != null) {
                    // Within 80 ms of a latch release, a trigger without clear support is ignored,
                    // so the end of the previous jump is not counted again.
                    if (shouldSuppressWeakRetakeoffAfterLatchRelease(frameState, sample.timestampMs)) {
                        return false to counterDiagnostics(
                            metrics = metrics,
                            timestampMs = sample.timestampMs,
                            frameState = frameState,
                            event = "weak_retakeoff_after_latch_release_suppressed"
                        )
                    }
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
                // Suppression reasons are tallied only for frames without a trigger.
                recordSuppressedTakeoffIfNeeded(frameState)
                if (shouldSuppressWeakRetakeoffAfterLatchRelease(frameState, sample.timestampMs)) {
                    return false to counterDiagnostics(
                        metrics = metrics,
                        timestampMs = sample.timestampMs,
                        frameState = frameState,
                        event = "weak_retakeoff_after_latch_release_suppressed"
                    )
                }
                // A clear post-release rise counts as a Body takeoff even without a trigger; this
                // stays possible only until the next count clears the release time.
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
                // A quiet, landing-like frame with scale drift or a persistent foot offset
                // re-anchors the baseline instead of adapting it.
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
                // Any remaining quiet frame adapts the baseline slowly.
                adaptBaselineIfStable(frameState, metrics)
                return false to counterDiagnostics(
                    metrics = metrics,
                    timestampMs = sample.timestampMs,
                    frameState = frameState,
                    event = noCountDiagnosticEventIfNeeded(sample.timestampMs)
                )
            }
            is MotionState.CountedTakeoff -> {
                // Without a frame state, the latch can only time out through the automatic landing
                // reset.
                if (frameState == null) {
                    return false to counterDiagnostics(
                        metrics = metrics,
                        timestampMs = sample.timestampMs,
                        event = autoReleaseCountedTakeoffIfNeeded(sample.timestampMs, false, "auto_landing_reset") ?: noCountDiagnosticEventIfNeeded(sample.timestampMs)
                    )
                }
                // A signal that persists longer than automaticLandingResetMs since the last count
                // counts again only with a fresh rise; otherwise the latch moves to
                // WaitingForTakeoffDrop.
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
                        event = autoReleaseCountedTakeoffIfNeeded(
                            timestampMs = sample.timestampMs,
                            hasTakeoffSignal = true,
                            autoResetEvent = "auto_landing_reset_waiting_signal_drop"
                        ) ?: noCountDiagnosticEventIfNeeded(sample.timestampMs)
                    )
                }
                // When the signal is gone, the latch is released once minimumJumpIntervalMs has
                // passed since takeoff; failing that the automatic reset is tried, then the
                // no-count watch.
                recordSuppressedTakeoffIfNeeded(frameState)
                val releaseEvent = releaseCountedTakeoffIfReady(sample.timestampMs)
                    ?: autoReleaseCountedTakeoffIfNeeded(sample.timestampMs, false, "auto_landing_reset")
                    ?: noCountDiagnosticEventIfNeeded(sample.timestampMs)
                // A normal release tries the released-landing re-anchor first, and any other
                // outcome tries the drift re-anchor; both see Ready, which
                // releaseCountedTakeoffIfReady has just set.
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
                // WaitingForTakeoffDrop returns to Ready as soon as the signal is gone, without
                // recording a latch release.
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
                    // After 1000 ms of an unbroken signal, the stuck event is reported on every
                    // frame, because the no-count rate limit is cleared here.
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

    /**
     * Tallies why a frame's takeoff was suppressed, keyed by rawValue.
     */
    private fun recordSuppressedTakeoffIfNeeded(
        frameState: MotionFrameState?
    ) {
        val suppressedReason = frameState?.suppressedTakeoffReason ?: return
        val rawValue = suppressedReason.rawValue
        val currentCount = suppressedTakeoffReasonCounts[rawValue] ?: 0
        suppressedTakeoffReasonCounts[rawValue] = currentCount + 1
    }

    /**
     * A renewed takeoff while still latched needs a previous count at least
     * automaticLandingResetMs ago and a raw per-frame rise of 18% of the threshold (0.0036 for a
     * 0.02 threshold, floor 0.002). It also needs one of these: a body rise of 1.2 thresholds,
     * both knees at 1.15 knee thresholds, or a knee-assisted foot takeoff.
     */
    private fun shouldCountRenewedTakeoffSignal(
        frameState: MotionFrameState,
        timestampMs: Double
    ): Boolean {
        if (frameState.takeoffTrigger == null) return false
        val lastCountMs = lastCountTimestampMs ?: return false
        if (timestampMs - lastCountMs < config.automaticLandingResetMs) {
            return false
        }
        val minimumFreshRise = max(frameState.takeoffThreshold * 0.18, 0.002)
        // A missing previous center counts as no rise.
        if ((frameState.rawBodyRiseSinceLastFrame ?: 0.0) < minimumFreshRise) {
            return false
        }
        val bodyRose = max(frameState.bodyDisplacement, frameState.rawBodyDisplacement) >= frameState.takeoffThreshold * 1.2
        return bodyRose || hasBilateralRenewedKneeRise(frameState) || frameState.kneeAssistedFootTakeoff
    }

    /**
     * Both knees must be present and at or above the raised threshold.
     */
    private fun hasBilateralRenewedKneeRise(frameState: MotionFrameState): Boolean {
        val leftKneeRise = frameState.leftKneeDisplacement ?: return false
        val rightKneeRise = frameState.rightKneeDisplacement ?: return false
        val threshold = frameState.kneeTakeoffThreshold * 1.15
        return leftKneeRise >= threshold && rightKneeRise >= threshold
    }

    /**
     * Only in Ready with no trigger: feet near the baseline adapt every baseline at weight 0.04,
     * while a body-only return adapts the body baseline alone.
     */
    private fun adaptBaselineIfStable(
        frameState: MotionFrameState?,
        metrics: TiduanJumpRopePoseMetrics
    ) {
        if (motionState !is MotionState.Ready) return
        if (frameState == null || frameState.takeoffTrigger != null) return
        if (frameState.feetNearBaseline) {
            slowlyAdaptBaseline(metrics)
            return
        }
        if (frameState.returnCandidate) {
            slowlyAdaptBodyBaseline(metrics)
        }
    }

    /**
     * Re-anchors the reference heights and baselines to this frame, starts the cooldown and the
     * recovery window, and returns the event name; null means nothing changed.
     */
    private fun reanchorCountingBaselineAfterDriftIfNeeded(
        frameState: MotionFrameState?,
        metrics: TiduanJumpRopePoseMetrics,
        timestampMs: Double
    ): String? {
        if (!shouldReanchorCountingBaselineAfterDrift(frameState, metrics, timestampMs)) return null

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
        // Every guard must pass: counting armed, state Ready, no trigger, a usable full-body pose,
        // an expired cooldown and a landing-like frame.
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

        // Something must also look off: the body scale has left the reference band, or both feet
        // stay above their baselines.
        val hasScaleDrift = hasCountingScaleDrift(metrics)
        val hasFootBaselineOffset = hasPersistentFootBaselineOffset(frameState)
        if (!hasScaleDrift && !hasFootBaselineOffset) return false

        // A null no-count duration counts as very long. A foot offset alone is enough, while scale
        // drift alone needs a long no-count run or feet near the baseline.
        val noCountFrameMs = noCountDurationMs(timestampMs) ?: Double.MAX_VALUE
        return noCountFrameMs >= config.countingDriftReanchorNoCountMs ||
            frameState.feetNearBaseline ||
            hasFootBaselineOffset
    }

    // Re-anchors the counting baseline when, after a landing with quiet knees, both feet stay offset from it.
    private fun reanchorCountingBaselineAfterReleasedLandingIfNeeded(
        frameState: MotionFrameState,
        metrics: TiduanJumpRopePoseMetrics,
        timestampMs: Double,
    ): String? {
        // These guards mirror the drift re-anchor but require a return candidate and quiet knees
        // instead of a landing-like body, and they ignore scale drift.
        if (!isCountingMotionArmed) return null
        if (motionState !is MotionState.Ready) return null
        if (frameState.takeoffTrigger != null || !frameState.returnCandidate) return null
        if (!isCountingRearmPoseUsable(metrics)) return null
        if (metrics.poseSupport != TiduanJumpRopePoseSupport.FullBody) return null
        if (!isCountingDriftReanchorCooldownExpired(timestampMs)) return null
        if (!areKneesQuietForReleasedLandingReanchor(frameState)) return null
        if (!hasReleasedLandingFootBaselineOffset(frameState)) return null
        countingReferenceHeights = referenceHeights(metrics)
        resetMotionBaseline(metrics)
        lastCountingDriftReanchorAtMs = timestampMs
        startPostReanchorRecovery(timestampMs)
        lastNoCountDiagnosticLoggedAtMs = null
        motionState = MotionState.Ready
        return "counting_baseline_reanchored_after_released_landing"
    }

    private fun areKneesQuietForReleasedLandingReanchor(frameState: MotionFrameState): Boolean {
        // Knees count as quiet at up to 70% of the knee threshold; a missing knee is ignored, so
        // having no knees at all also passes.
        val quietKneeThreshold = frameState.kneeTakeoffThreshold * 0.70
        return listOfNotNull(
            frameState.leftKneeDisplacement,
            frameState.rightKneeDisplacement,
        ).all { displacement -> displacement <= quietKneeThreshold }
    }

    /**
     * Both feet must stay above their baselines by the larger of 0.75 landing thresholds and 0.32
     * takeoff thresholds; with 0.01 and 0.02 that is 0.0075.
     */
    private fun hasReleasedLandingFootBaselineOffset(frameState: MotionFrameState): Boolean {
        val leftFoot = frameState.leftFootDisplacement ?: return false
        val rightFoot = frameState.rightFootDisplacement ?: return false
        val minimumReleaseDisplacement = max(
            frameState.landingThreshold * 0.75,
            frameState.takeoffThreshold * 0.32,
        )
        return leftFoot >= minimumReleaseDisplacement &&
            rightFoot >= minimumReleaseDisplacement
    }

    /**
     * True when there has been no re-anchor yet or at least CountingDriftReanchorCooldownMs has
     * passed since the last one.
     */
    private fun isCountingDriftReanchorCooldownExpired(timestampMs: Double): Boolean {
        val lastReanchorAt = lastCountingDriftReanchorAtMs ?: return true
        return timestampMs - lastReanchorAt >= CountingDriftReanchorCooldownMs
    }

    /**
     * A non-positive recovery length turns the window off.
     */
    private fun startPostReanchorRecovery(timestampMs: Double) {
        if (config.postReanchorRecoveryMs <= 0.0) {
            postReanchorRecoveryEndsAtMs = null
            return
        }
        postReanchorRecoveryEndsAtMs = timestampMs + config.postReanchorRecoveryMs
    }

    /**
     * The end time is inclusive, and a null timestamp means the window is not active.
     */
    private fun isPostReanchorRecoveryActive(timestampMs: Double?): Boolean {
        val endsAt = postReanchorRecoveryEndsAtMs ?: return false
        return timestampMs != null && timestampMs <= endsAt
    }

    /**
     * The body must stay below 95% of the takeoff threshold; after that, either quiet knees or a
     * persistent foot offset make the frame landing-like.
     */
    private fun isLandingLikeForDriftReanchor(frameState: MotionFrameState): Boolean {
        val maximumBodyDisplacement = max(frameState.bodyDisplacement, frameState.rawBodyDisplacement)
        val maximumLandingBodyDisplacement = frameState.takeoffThreshold * 0.95
        if (maximumBodyDisplacement > maximumLandingBodyDisplacement) return false

        val maximumQuietKneeDisplacement = frameState.kneeTakeoffThreshold * 0.70
        val kneeDisplacements = listOfNotNull(
            frameState.leftKneeDisplacement,
            frameState.rightKneeDisplacement,
        )
        val kneesQuiet = kneeDisplacements.all { displacement ->
            displacement <= maximumQuietKneeDisplacement
        }
        return kneesQuiet || hasPersistentFootBaselineOffset(frameState)
    }


    private fun hasCountingScaleDrift(metrics: TiduanJumpRopePoseMetrics): Boolean =
        hasScaleDrift(metrics.countingScaleHeight, countingReferenceHeights.fullBodyHeight) ||
            hasScaleDrift(metrics.lowerBodyHeight, countingReferenceHeights.lowerBodyHeight)

    /**
     * Scale drift is a ratio outside 1 plus or minus maximumCountingScaleDriftRatio; with 0.15, a
     * reference of 0.6 and a current 0.5 give 0.83, which counts as drift. A missing or
     * non-positive reference never drifts.
     */
    private fun hasScaleDrift(current: Double?, reference: Double?): Boolean {
        if (current == null || reference == null || reference <= 0.0) return false
        val scaleRatio = current / reference
        val minimumRatio = 1.0 - config.maximumCountingScaleDriftRatio
        val maximumRatio = 1.0 + config.maximumCountingScaleDriftRatio
        return scaleRatio < minimumRatio || scaleRatio > maximumRatio
    }

    /**
     * Both feet must sit at least max(1.25 landing thresholds, 0.45 takeoff thresholds) above
     * their baselines; a missing foot means no offset.
     */
    private fun hasPersistentFootBaselineOffset(frameState: MotionFrameState): Boolean {
        val leftFoot = frameState.leftFootDisplacement ?: return false
        val rightFoot = frameState.rightFootDisplacement ?: return false
        val minimumOffset = max(frameState.landingThreshold * 1.25, frameState.takeoffThreshold * 0.45)
        return leftFoot >= minimumOffset && rightFoot >= minimumOffset
    }



    /**
     * A full-body frame ends any lower-body run; a lower-body run is dated from the last full-body
     * frame, so the 2400 ms cap includes the gap before it.
     */
    private fun updateCountingPoseSupportTracking(
        metrics: TiduanJumpRopePoseMetrics,
        timestampMs: Double,
    ) {
        when (metrics.poseSupport) {
            TiduanJumpRopePoseSupport.FullBody -> {
                lastFullBodyCountingPoseAtMs = timestampMs
                clearLowerBodyRecoveryTracking()
            }
            TiduanJumpRopePoseSupport.LowerBody -> {
                if (lowerBodyRecoveryStartedAtMs == null) {
                    lowerBodyRecoveryStartedAtMs = lastFullBodyCountingPoseAtMs ?: timestampMs
                }
                lastLowerBodyCountingPoseAtMs = timestampMs
            }
        }
    }

    /**
     * Drops baselines, references and arming, and demands a stable standing pose before counting
     * resumes; the count itself is kept.
     */
    private fun clearMotionTrackingAfterPoseLoss() {
        clearMotionBaselines()
        countingCalibrationEndsAtMs = null
        countingReentryCalibration = null
        countingRearmCandidate = null
        countingReferenceHeights = CountingReferenceHeights()
        isCountingMotionArmed = false
        clearCountingPoseSupportTracking()
        lastCountingDriftReanchorAtMs = null
        lastNoCountDiagnosticLoggedAtMs = null
        motionState = MotionState.Ready
        postReanchorRecoveryEndsAtMs = null
        requiresCountingRearmStability = true
    }

    private fun clearMotionBaselines() {
        baselineBodyCenterY = null
        baselineLeftFootY = null
        baselineLeftKneeY = null
        baselineRightFootY = null
        baselineRightKneeY = null
        lastMotionCenterY = null
        smoothedBodyCenterY = null
    }

    private fun clearCountingPoseSupportTracking() {
        lastFullBodyCountingPoseAtMs = null
        clearLowerBodyRecoveryTracking()
    }

    private fun clearLowerBodyRecoveryTracking() {
        lastLowerBodyCountingPoseAtMs = null
        lowerBodyRecoveryStartedAtMs = null
    }

    /**
     * A frame is used when there is no baseline yet or it shows no takeoff against the current
     * baselines.
     */
    private fun shouldUsePreparingBaselineSample(metrics: TiduanJumpRopePoseMetrics): Boolean =
        baselineBodyCenterY == null || !hasTakeoffMotion(metrics)

    private fun shouldUseCountingCalibrationSample(metrics: TiduanJumpRopePoseMetrics): Boolean =
        baselineBodyCenterY == null || !hasTakeoffMotion(metrics)

    /**
     * Counting arms when there is no baseline, the pose is near the baseline, or the frame shows
     * no takeoff motion.
     */
    private fun shouldArmCountingMotion(metrics: TiduanJumpRopePoseMetrics): Boolean =
        baselineBodyCenterY == null ||
            isNearMotionBaseline(metrics) ||
            !hasTakeoffMotion(metrics)

    /**
     * Returns true once CountingRearmStableFrameCount consistent frames have been seen; any frame
     * outside tolerance restarts the candidate at one frame.
     */
    private fun updateCountingRearmCandidate(metrics: TiduanJumpRopePoseMetrics): Boolean {
        if (!isCountingRearmPoseUsable(metrics)) {
            countingRearmCandidate = null
            return false
        }

        val bodyCenterY = metrics.motionCenterY
        val bodyHeight = metrics.countingScaleHeight
        val footCenterY = metrics.footCenterY
        // Tolerances scale with body height and have floors: a height of 0.5 gives 0.02 for the
        // center, 0.03 for height and 0.015 for the feet, and a width of 0.2 gives 0.032 for x.
        val bodyCenterTolerance = max(bodyHeight * 0.04, 0.012)
        val bodyHeightTolerance = max(bodyHeight * 0.06, 0.02)
        val centerXTolerance = max(metrics.bounds.width * 0.16, 0.025)
        val footCenterTolerance = max(bodyHeight * 0.03, 0.01)
        val candidate = countingRearmCandidate
        countingRearmCandidate = if (
            candidate == null ||
            abs(candidate.bodyCenterY - bodyCenterY) > bodyCenterTolerance ||
            abs(candidate.bodyHeight - bodyHeight) > bodyHeightTolerance ||
            abs(candidate.centerX - metrics.centerX) > centerXTolerance ||
            abs(candidate.footCenterY - footCenterY) > footCenterTolerance
        ) {
            CountingRearmCandidate(
                bodyCenterY,
                bodyHeight,
                metrics.centerX,
                footCenterY,
                1,
            )
        } else {
            // The candidate is updated in place, with each value moving 35% toward this frame.
            candidate.apply {
                this.bodyCenterY = adaptedBaseline(this.bodyCenterY, bodyCenterY, 0.35)
                this.bodyHeight = adaptedBaseline(this.bodyHeight, bodyHeight, 0.35)
                this.centerX = adaptedBaseline(this.centerX, metrics.centerX, 0.35)
                this.footCenterY = adaptedBaseline(this.footCenterY, footCenterY, 0.35)
                stableFrameCount += 1
            }
        }
        return (countingRearmCandidate?.stableFrameCount ?: 0) >= CountingRearmStableFrameCount
    }

    /**
     * A quality of 0.75 needs at least seven counted points for standing metrics (seven over nine)
     * or six for full-body counting metrics (six over eight); all four leg joints must also be
     * present.
     */
    private fun isCountingRearmPoseUsable(metrics: TiduanJumpRopePoseMetrics): Boolean =
        metrics.quality >= 0.75 &&
            metrics.leftFootY != null &&
            metrics.rightFootY != null &&
            metrics.leftKneeY != null &&
            metrics.rightKneeY != null

    /**
     * With no body baseline, every baseline snaps to this frame; otherwise the body baseline is
     * kept, missing limb baselines are filled, and the smoothed center restarts at this frame.
     */
    private fun armCountingMotion(metrics: TiduanJumpRopePoseMetrics) {
        if (baselineBodyCenterY == null) {
            resetMotionBaseline(metrics)
        } else {
            baselineLeftFootY = baselineLeftFootY ?: metrics.leftFootY
            baselineLeftKneeY = baselineLeftKneeY ?: metrics.leftKneeY
            baselineRightFootY = baselineRightFootY ?: metrics.rightFootY
            baselineRightKneeY = baselineRightKneeY ?: metrics.rightKneeY
            smoothedBodyCenterY = metrics.motionCenterY
        }
        isCountingMotionArmed = true
        motionState = MotionState.Ready
        requiresCountingRearmStability = false
        countingRearmCandidate = null
    }

    /**
     * Evaluates one frame against the baselines and returns null only when no body baseline
     * exists; callers that pass only metrics get no smoothing and no per-frame rise.
     */
    private fun motionFrameState(
        metrics: TiduanJumpRopePoseMetrics,
        smoothedBodyCenterY: Double? = null,
        previousSmoothedBodyCenterY: Double? = null,
        previousMotionCenterY: Double? = null,
        timestampMs: Double? = null,
    ): MotionFrameState? {
        val baselineY = baselineBodyCenterY ?: return null
        val bodyDisplacement = (smoothedBodyCenterY ?: metrics.motionCenterY) - baselineY
        val previousBodyDisplacement = previousSmoothedBodyCenterY?.minus(baselineY)
        val rawBodyDisplacement = metrics.motionCenterY - baselineY
        val evidence = makeTakeoffEvidence(
            metrics = metrics,
            bodyDisplacement = bodyDisplacement,
            previousBodyDisplacement = previousBodyDisplacement,
            previousMotionCenterY = previousMotionCenterY,
            rawBodyDisplacement = rawBodyDisplacement,
        )
        // The lenient recovery rule applies only inside the post-re-anchor window.
        val hasPostReanchorRecoveryTakeoff =
            isPostReanchorRecoveryActive(timestampMs) &&
            hasPostReanchorRecoveryTakeoff(evidence)
        val hasKneeAssistedTakeoff =
            hasKneeAssistedFootTakeoff(evidence) ||
            hasKneeDominantMicroJump(evidence) ||
            hasPostReanchorRecoveryTakeoff
        // The decision carries either a trigger or a suppression reason, which become the frame's
        // takeoffTrigger and suppressedTakeoffReason.
        val takeoffDecision = conservativeTakeoffDecision(
            evidence = evidence,
            hasPostReanchorRecoveryTakeoff = hasPostReanchorRecoveryTakeoff,
        )
        val takeoffTrigger = takeoffDecision.trigger
        // The return check uses the final trigger, so a frame that triggered is a return candidate
        // only if both feet are near the baseline.
        val returnCandidate = isReturnCandidate(
            metrics = metrics,
            bodyDisplacement = bodyDisplacement,
            rawBodyDisplacement = rawBodyDisplacement,
            takeoffTrigger = takeoffTrigger,
            takeoffThreshold = evidence.bodyTakeoffThreshold,
            landingThreshold = evidence.landingThreshold,
        )
        // Positional arguments whose order must follow the MotionFrameState declaration; the
        // strong knee threshold fills kneeTakeoffThreshold and the body threshold fills
        // takeoffThreshold.
        return MotionFrameState(
            bodyDisplacement,
            evidence.feetNearBaseline,
            hasKneeAssistedTakeoff,
            evidence.strongKneeThreshold,
            evidence.landingThreshold,
            evidence.leftFootDisplacement,
            evidence.leftKneeDisplacement,
            rawBodyDisplacement,
            evidence.rawBodyRiseSinceLastFrame,
            evidence.bodyRiseSinceLastFrame,
            returnCandidate,
            evidence.rightFootDisplacement,
            evidence.rightKneeDisplacement,
            takeoffDecision.suppressedReason,
            evidence.bodyTakeoffThreshold,
            takeoffTrigger,
        )
    }

    /**
     * Every threshold scales with countingBodyHeight; for instance, a height of 0.5 and a takeoff
     * ratio of 0.04 give a body threshold of 0.02.
     */
    private fun makeTakeoffEvidence(
        metrics: TiduanJumpRopePoseMetrics,
        bodyDisplacement: Double,
        previousBodyDisplacement: Double?,
        previousMotionCenterY: Double?,
        rawBodyDisplacement: Double,
    ): TakeoffEvidence {
        val bodyHeight = countingBodyHeight(metrics)
        val bodyTakeoffThreshold = config.takeoffDisplacementRatio * bodyHeight
        val kneeTakeoffThreshold = bodyHeight * config.kneeTakeoffDisplacementRatio
        val maximumBodyDisplacement = max(bodyDisplacement, rawBodyDisplacement)
        val bothFeetNearBaseline = areBothFeetNearBaseline(metrics)
        val hasReliableFootBaseline = hasReliableFootBaseline(metrics)
        val hasReliableKneeBaseline = hasReliableKneeBaseline(metrics)
        val landingThreshold = config.landingReturnRatio * bodyHeight
        val leftFootDisplacement = footDisplacement(metrics.leftFootY, baselineLeftFootY)
        val leftKneeDisplacement = footDisplacement(metrics.leftKneeY, baselineLeftKneeY)
        val rightFootDisplacement = footDisplacement(metrics.rightFootY, baselineRightFootY)
        // footDisplacement is reused for the knees; a positive value means the joint is above its
        // baseline.
        val rightKneeDisplacement = footDisplacement(metrics.rightKneeY, baselineRightKneeY)
        val footTakeoffThreshold = config.footTakeoffDisplacementRatio * bodyHeight
        val bodyRiseSinceLastFrame = previousBodyDisplacement?.let { bodyDisplacement - it }
        val rawBodyRiseSinceLastFrame = previousMotionCenterY?.let { metrics.motionCenterY - it }
        // Positional arguments: the larger of smoothed and raw body displacement becomes
        // bodyTriggerDisplacement, and the foot and knee takeoff thresholds become the strong
        // thresholds.
        return TakeoffEvidence(
            bodyDisplacement,
            bodyTakeoffThreshold,
            maximumBodyDisplacement,
            bothFeetNearBaseline,
            hasReliableFootBaseline,
            hasReliableKneeBaseline,
            landingThreshold,
            leftFootDisplacement,
            leftKneeDisplacement,
            rawBodyDisplacement,
            rightFootDisplacement,
            rightKneeDisplacement,
            footTakeoffThreshold,
            kneeTakeoffThreshold,
            bodyRiseSinceLastFrame,
            rawBodyRiseSinceLastFrame,
        )
    }

    /**
     * Rules are tried in a fixed order and the first acceptance wins, so reordering them changes
     * which trigger and reason a frame reports.
     */
    private fun conservativeTakeoffDecision(
        evidence: TakeoffEvidence,
        hasPostReanchorRecoveryTakeoff: Boolean,
    ): TakeoffDecision {
        if (hasPostReanchorRecoveryTakeoff) {
            return TakeoffDecision.accepted(TakeoffTrigger.Feet)
        }
        if (hasKneeDominantMicroJump(evidence)) {
            return TakeoffDecision.accepted(TakeoffTrigger.Feet)
        }
        if (hasMovementAssistedAsymmetricTakeoff(evidence)) {
            return TakeoffDecision.accepted(TakeoffTrigger.Feet)
        }
        return when {
            evidence.bothFeetConfirmedOff -> confirmedFootOffDecision(evidence)
            else -> missingConfirmedFootOffDecision(evidence)
        }
    }

    /**
     * When both feet are confirmed off, strong feet also need body or bilateral knee support;
     * weaker lifts fall through the knee-assisted, assisted bilateral and knee-only checks to the
     * body fallback.
     */
    private fun confirmedFootOffDecision(evidence: TakeoffEvidence): TakeoffDecision =
        if (evidence.bothFeetStrong) {
            if (evidence.hasStrongBilateralFootTakeoffSupport) {
                TakeoffDecision.accepted(TakeoffTrigger.Feet)
            } else {
                TakeoffDecision.suppressed(SuppressedTakeoffReason.BodyTriggerDisabled)
            }
        } else if (hasKneeAssistedFootTakeoff(evidence)) {
            TakeoffDecision.accepted(TakeoffTrigger.Feet)
        } else if (hasAssistedBilateralFootTakeoff(evidence)) {
            TakeoffDecision.accepted(TakeoffTrigger.Feet)
        } else if (!evidence.hasReliableFootBaseline && evidence.bothKneesStrong) {
            TakeoffDecision.accepted(TakeoffTrigger.Knees)
        } else {
            bodyFallbackTakeoffDecision(evidence)
        }

    /**
     * The body alone triggers only when there is no reliable foot or knee baseline and the rise
     * reaches 1.45 thresholds, for example 0.029 for a 0.02 threshold.
     */
    private fun bodyFallbackTakeoffDecision(evidence: TakeoffEvidence): TakeoffDecision =
        when {
            evidence.bodyTriggerDisplacement < evidence.bodyTakeoffThreshold ->
                TakeoffDecision.suppressed(SuppressedTakeoffReason.BelowTakeoffThreshold)

            evidence.feetNearBaseline ->
                TakeoffDecision.suppressed(SuppressedTakeoffReason.FeetNearBaseline)

            evidence.hasReliableFootBaseline ->
                TakeoffDecision.suppressed(SuppressedTakeoffReason.ReliableFootBaseline)

            evidence.hasReliableKneeBaseline ->
                TakeoffDecision.suppressed(SuppressedTakeoffReason.ReliableKneeBaseline)

            evidence.bodyTriggerDisplacement < evidence.bodyTakeoffThreshold * 1.45 ->
                TakeoffDecision.suppressed(SuppressedTakeoffReason.BelowTakeoffThreshold)

            else ->
                TakeoffDecision.accepted(TakeoffTrigger.Body)
        }

    /**
     * Every branch suppresses: without confirmed foot-off no takeoff is accepted here, and only
     * the reason differs.
     */
    private fun missingConfirmedFootOffDecision(evidence: TakeoffEvidence): TakeoffDecision {
        val hasFootLiftWithoutConfirmedSupport =
            evidence.hasAnyFootLift(evidence.strongFootThreshold * 0.85) &&
                !evidence.hasFootOffSupport
        return when {
            evidence.feetNearBaseline ->
                TakeoffDecision.suppressed(SuppressedTakeoffReason.FeetNearBaseline)

            hasFootLiftWithoutConfirmedSupport ->
                TakeoffDecision.suppressed(SuppressedTakeoffReason.BodyTriggerDisabled)

            evidence.bodyTriggerDisplacement < evidence.bodyTakeoffThreshold * 0.95 ->
                TakeoffDecision.suppressed(SuppressedTakeoffReason.BelowTakeoffThreshold)

            evidence.hasReliableFootBaseline ->
                TakeoffDecision.suppressed(SuppressedTakeoffReason.ReliableFootBaseline)

            evidence.hasReliableKneeBaseline ->
                TakeoffDecision.suppressed(SuppressedTakeoffReason.ReliableKneeBaseline)

            else ->
                TakeoffDecision.suppressed(SuppressedTakeoffReason.BodyTriggerDisabled)
        }
    }

    /**
     * A null end means no calibration, and the end time itself is excluded.
     */
    private fun isCountingCalibrationActive(sampleTimestampMs: Double): Boolean {
        return countingCalibrationEndsAtMs?.let { endsAt ->
            sampleTimestampMs < endsAt
        } == true
    }

    /**
     * Pulls all baselines 35% toward this frame and resyncs the last and smoothed centers so the
     * next frame shows no artificial rise; re-entry keeps the last count time, so the minimum
     * interval still applies.
     */
    private fun calibrateCountingBaseline(
        metrics: TiduanJumpRopePoseMetrics,
        resetsLastCountTimestamp: Boolean = true,
    ) {
        isCountingMotionArmed = true
        motionState = MotionState.Ready
        if (resetsLastCountTimestamp) {
            lastCountTimestampMs = null
        }
        baselineBodyCenterY = adaptedBaseline(baselineBodyCenterY, metrics.motionCenterY, 0.35)
        baselineLeftFootY = adaptedOptionalBaseline(baselineLeftFootY, metrics.leftFootY, 0.35)
        baselineLeftKneeY = adaptedOptionalBaseline(baselineLeftKneeY, metrics.leftKneeY, 0.35)
        baselineRightFootY = adaptedOptionalBaseline(baselineRightFootY, metrics.rightFootY, 0.35)
        baselineRightKneeY = adaptedOptionalBaseline(baselineRightKneeY, metrics.rightKneeY, 0.35)
        lastMotionCenterY = metrics.motionCenterY
        smoothedBodyCenterY = metrics.motionCenterY
    }

    /**
     * The window length reuses calibrationDurationMs, and clearing the watch rate limit lets the
     * next no-count event fire without waiting.
     */
    private fun startCountingReentryCalibration(timestampMs: Double) {
        countingReentryCalibration = CountingReentryCalibration(
            startedAtMs = timestampMs,
            endsAtMs = timestampMs + config.calibrationDurationMs,
        )
        lastNoCountDiagnosticLoggedAtMs = null
    }

    /**
     * Handles frames inside a re-entry window and returns null once the window has ended, which
     * lets the frame be counted normally.
     */
    private fun observeCountingReentryCalibrationIfNeeded(
        sample: TiduanPoseSample,
        metrics: TiduanJumpRopePoseMetrics,
        startedAtMs: Double,
    ): TiduanJumpRopeCounterOutput? {
        val calibration = countingReentryCalibration ?: return null
        if (sample.timestampMs >= calibration.endsAtMs) {
            countingReentryCalibration = null
            countingRearmCandidate = null
            return null
        }

        // Calibration uses standing metrics, not the counting metrics passed in; those only fill
        // the output when no standing pose is found.
        val metricsForCalibration = standingPoseMetrics(sample)
            ?.takeIf { isPoseStanding(it) }
        val isStanding = metricsForCalibration != null
        val canRearm = metricsForCalibration
            ?.let { shouldUseCountingCalibrationSample(it) }
            ?: false

        val outputMetrics = metricsForCalibration ?: metrics
        val calibrationPhase = TiduanJumpRopeCounterPhase.Counting(
            elapsedMs = (sample.timestampMs - startedAtMs).coerceAtLeast(0.0),
        )
        // A standing, quiet frame refreshes the references and baselines. As a worked case, a
        // window from 1000 to 1500 ms and a non-standing frame at 1400 ms move the end to 1750 ms,
        // capped at 2600 ms.
        val event = if (isStanding && canRearm) {
            val standing = requireNotNull(metricsForCalibration)
            countingReferenceHeights = referenceHeights(standing)
            calibrateCountingBaseline(standing, resetsLastCountTimestamp = false)
            "counting_reentry_calibrating"
        } else {
            // Keep calibrating at least 350 ms past this sample, but never beyond 1600 ms after it started.
            calibration.endsAtMs = min(
                max(
                    calibration.endsAtMs,
                    sample.timestampMs + CountingReentryCalibrationExtensionMs,
                ),
                calibration.startedAtMs + MaximumCountingReentryCalibrationMs,
            )
            countingReentryCalibration = calibration
            countingRearmCandidate = null
            "counting_reentry_calibration_extended"
        }
        // The guide asks the person to stand still until calibration ends.
        return output(
            phase = calibrationPhase,
            metrics = outputMetrics,
            guideText = "请站稳后继续",
            diagnostics = counterDiagnostics(
                metrics = outputMetrics,
                timestampMs = sample.timestampMs,
                event = event,
            ),
        )
    }

    /**
     * Refuses a count within minimumJumpIntervalMs of the previous one; with 250 ms, a count at
     * 1000 ms blocks one at 1200 ms. A null last time never blocks.
     */
    private fun countTakeoff(timestampMs: Double): Boolean {
        if (timestampMs - (lastCountTimestampMs ?: Double.NEGATIVE_INFINITY) < config.minimumJumpIntervalMs) {
            return false
        }

        count += 1
        lastCountTimestampMs = timestampMs
        lastNoCountDiagnosticLoggedAtMs = null
        lastTakeoffLatchReleasedAtMs = null
        return true
    }

    /**
     * Releases the latch once minimumJumpIntervalMs has passed since the takeoff and records the
     * release time for the post-release rules.
     */
    private fun releaseCountedTakeoffIfReady(timestampMs: Double): String? {
        val state = motionState as? MotionState.CountedTakeoff ?: return null
        if (timestampMs - state.startedAtMs < config.minimumJumpIntervalMs) {
            return null
        }

        motionState = MotionState.Ready
        lastTakeoffLatchReleasedAtMs = timestampMs
        return "takeoff_latch_released"
    }

    /**
     * After automaticLandingResetMs, a persisting signal moves to WaitingForTakeoffDrop, while a
     * dropped signal returns to Ready and records a release.
     */
    private fun autoReleaseCountedTakeoffIfNeeded(
        timestampMs: Double,
        hasTakeoffSignal: Boolean,
        autoResetEvent: String,
    ): String? {
        val state = motionState as? MotionState.CountedTakeoff ?: return null
        if (timestampMs - state.startedAtMs < config.automaticLandingResetMs) {
            return null
        }

        motionState = if (hasTakeoffSignal) {
            MotionState.WaitingForTakeoffDrop(
                startedAtMs = timestampMs,
                trigger = state.trigger,
            )
        } else {
            lastTakeoffLatchReleasedAtMs = timestampMs
            MotionState.Ready
        }
        return autoResetEvent
    }

    /**
     * True only within 80 ms of a release and when the frame lacks clear support.
     */
    private fun shouldSuppressWeakRetakeoffAfterLatchRelease(
        frameState: MotionFrameState?,
        timestampMs: Double,
    ): Boolean {
        val releasedAt = lastTakeoffLatchReleasedAtMs ?: return false
        if (frameState == null || timestampMs - releasedAt > PostLatchReleaseWeakRetakeoffGuardMs) {
            return false
        }
        return !hasClearPostLatchReleaseTakeoff(frameState)
    }

    /**
     * Unlike the guard, this has no time limit and holds until the next count clears the release
     * time.
     */
    private fun shouldCountClearTakeoffAfterLatchRelease(frameState: MotionFrameState?): Boolean {
        if (lastTakeoffLatchReleasedAtMs == null) return false
        if (frameState == null) {
            return false
        }
        return hasClearPostLatchReleaseTakeoff(frameState)
    }

    /**
     * Clear support is a body rise of 1.1 thresholds, or both feet at least 0.8 landing thresholds
     * up while not near the baseline; a missing foot means no support.
     */
    private fun hasClearPostLatchReleaseTakeoff(frameState: MotionFrameState): Boolean {
        val leftFootDisplacement = frameState.leftFootDisplacement ?: return false
        val rightFootDisplacement = frameState.rightFootDisplacement ?: return false
        val bodyRiseHasClearSupport =
            maxOf(frameState.bodyDisplacement, frameState.rawBodyDisplacement) >= frameState.takeoffThreshold * 1.10
        val bilateralFootSupport =
            !frameState.feetNearBaseline &&
                leftFootDisplacement >= frameState.landingThreshold * 0.80 &&
                rightFootDisplacement >= frameState.landingThreshold * 0.80
        return bodyRiseHasClearSupport || bilateralFootSupport
    }

    /**
     * Needs no reliable knee baseline and a body rise of 0.75 thresholds; then either both feet at
     * 0.85 strong thresholds, or one strong foot with the other above the bilateral threshold.
     */
    private fun hasAssistedBilateralFootTakeoff(evidence: TakeoffEvidence): Boolean {
        if (evidence.hasReliableKneeBaseline || evidence.bodyTriggerDisplacement < evidence.bodyTakeoffThreshold * 0.75) {
            return false
        }
        if (evidence.hasBothFootLift(evidence.strongFootThreshold * 0.85)) {
            return true
        }
        return hasAsymmetricAssistedFootTakeoff(evidence)
    }

    /**
     * Needs both knees strong, one foot above 0.60 strong thresholds and the other above max(0.75
     * landing thresholds, 0.45 strong thresholds).
     */
    private fun hasKneeAssistedFootTakeoff(evidence: TakeoffEvidence): Boolean {
        if (!evidence.bothKneesStrong) return false
        return evidence.hasBilateralFootSupport(
            singleFootThreshold = evidence.strongFootThreshold * 0.60,
            bilateralFootThreshold = max(
                evidence.landingThreshold * 0.75,
                evidence.strongFootThreshold * 0.45,
            ),
        )
    }

    /**
     * Small jumps led by the knees: both knees strong, a rising body, and one foot lifted while
     * neither foot sits far below its baseline.
     */
    private fun hasKneeDominantMicroJump(evidence: TakeoffEvidence): Boolean {
        if (!evidence.bothKneesStrong || !hasMicroJumpBodyRise(evidence)) return false
        return evidence.hasPlausibleAnyFootLift(
            singleFootThreshold = max(
                evidence.strongFootThreshold * 0.28,
                evidence.landingThreshold * 0.45,
            ),
            negativeImpossibleRatio = -evidence.landingThreshold * 0.25,
        )
    }

    /**
     * A looser version for the recovery window: no body rise is needed, but the feet must not be
     * near the baseline.
     */
    private fun hasPostReanchorRecoveryTakeoff(evidence: TakeoffEvidence): Boolean {
        if (evidence.feetNearBaseline || !evidence.bothKneesStrong) return false
        return evidence.hasPlausibleAnyFootLift(
            singleFootThreshold = max(
                evidence.strongFootThreshold * 0.22,
                evidence.landingThreshold * 0.35,
            ),
            negativeImpossibleRatio = -evidence.landingThreshold * 0.20,
        )
    }

    /**
     * Needs a rising body, one knee clearly lifted or both moderately lifted, and one foot over
     * 0.45 strong thresholds; a foot far below its baseline rejects the takeoff.
     */
    private fun hasMovementAssistedAsymmetricTakeoff(evidence: TakeoffEvidence): Boolean {
        if (!hasRisingBodySupport(evidence, minimumBodyRatio = 0.50)) return false
        if (!evidence.hasAnyKneeLift(evidence.strongKneeThreshold * 0.85) &&
            !evidence.hasBothKneeLift(evidence.strongKneeThreshold * 0.55)
        ) {
            return false
        }
        // With the feet at the baseline and a low body rise, both knees must be above 0.75 strong
        // thresholds.
        if (
            evidence.feetNearBaseline &&
            evidence.bodyTriggerDisplacement < evidence.bodyTakeoffThreshold * 0.70 &&
            !evidence.hasBothKneeLift(evidence.strongKneeThreshold * 0.75)
        ) {
            return false
        }
        return evidence.hasPlausibleAnyFootLift(
            singleFootThreshold = evidence.strongFootThreshold * 0.45,
            negativeImpossibleRatio = -evidence.landingThreshold * 1.75,
        )
    }

    /**
     * The body must reach 0.40 thresholds and then either rise by 8% of the threshold this frame
     * (floor 0.001) or already stand at 0.90 thresholds.
     */
    private fun hasMicroJumpBodyRise(evidence: TakeoffEvidence): Boolean {
        if (evidence.bodyTriggerDisplacement < evidence.bodyTakeoffThreshold * 0.40) {
            return false
        }
        val minimumRiseStep = max(evidence.bodyTakeoffThreshold * 0.08, 0.001)
        if ((evidence.bodyRiseSinceLastFrame ?: Double.NEGATIVE_INFINITY) >= minimumRiseStep) {
            return true
        }
        if ((evidence.rawBodyRiseSinceLastFrame ?: Double.NEGATIVE_INFINITY) >= minimumRiseStep) {
            return true
        }
        return evidence.bodyTriggerDisplacement >= evidence.bodyTakeoffThreshold * 0.90
    }

    /**
     * With no previous frame, the per-frame rise test is skipped and only the height test applies.
     */
    private fun hasRisingBodySupport(
        evidence: TakeoffEvidence,
        minimumBodyRatio: Double,
    ): Boolean {
        if (evidence.bodyTriggerDisplacement < evidence.bodyTakeoffThreshold * minimumBodyRatio) {
            return false
        }
        val bodyRiseSinceLastFrame = evidence.bodyRiseSinceLastFrame
        if (bodyRiseSinceLastFrame != null) {
            return bodyRiseSinceLastFrame >= max(evidence.bodyTakeoffThreshold * 0.12, 0.0015)
        }
        return true
    }

    /**
     * One foot must reach the strong threshold and the other max(landing threshold, 0.70 strong
     * thresholds).
     */
    private fun hasAsymmetricAssistedFootTakeoff(evidence: TakeoffEvidence): Boolean {
        val bilateralFootThreshold = max(
            evidence.landingThreshold,
            evidence.strongFootThreshold * 0.70,
        )
        return evidence.hasBilateralFootSupport(
            singleFootThreshold = evidence.strongFootThreshold,
            bilateralFootThreshold = bilateralFootThreshold,
        )
    }

    private fun footDisplacement(footY: Double?, baseline: Double?): Double? {
        if (footY == null || baseline == null) return null
        return footY - baseline
    }

    /**
     * Any missing foot or baseline makes this false.
     */
    private fun areBothFeetNearBaseline(metrics: TiduanJumpRopePoseMetrics): Boolean {
        val leftFootY = metrics.leftFootY ?: return false
        val rightFootY = metrics.rightFootY ?: return false
        val leftBaseline = baselineLeftFootY ?: return false
        val rightBaseline = baselineRightFootY ?: return false
        val bodyHeight = countingBodyHeight(metrics)
        val threshold = bodyHeight * config.landingReturnRatio
        return leftFootY - leftBaseline <= threshold && rightFootY - rightBaseline <= threshold
    }

    private fun areBothKneesNearBaseline(metrics: TiduanJumpRopePoseMetrics): Boolean {
        val leftKneeY = metrics.leftKneeY ?: return false
        val rightKneeY = metrics.rightKneeY ?: return false
        val leftBaseline = baselineLeftKneeY ?: return false
        val rightBaseline = baselineRightKneeY ?: return false
        val bodyHeight = countingBodyHeight(metrics)
        val threshold = bodyHeight * config.landingReturnRatio
        return leftKneeY - leftBaseline <= threshold && rightKneeY - rightBaseline <= threshold
    }

    /**
     * Judges the frame without smoothing or previous-frame data, as motionFrameState does for any
     * caller that passes only metrics.
     */
    private fun hasTakeoffMotion(metrics: TiduanJumpRopePoseMetrics): Boolean {
        val frameState = motionFrameState(metrics) ?: return false
        return frameState.takeoffTrigger != null
    }

    // This file is responsible for jump sample rejection and movement-state calculation.
    private fun isNearMotionBaseline(metrics: TiduanJumpRopePoseMetrics) =
        areBothFeetNearBaseline(metrics) || baselineBodyCenterY?.let {
            // The body counts as near the baseline when it has risen no more than the landing
            // threshold; with no body baseline this part is false.
            metrics.motionCenterY - it <= countingBodyHeight(metrics) * config.landingReturnRatio
        } == true

    /**
     * Both feet near the baseline always make a return candidate, and otherwise a trigger rules it
     * out; failing both, the lower of smoothed and raw displacement must be within max(landing
     * threshold, 0.72 thresholds).
     */
    private fun isReturnCandidate(
        metrics: TiduanJumpRopePoseMetrics,
        bodyDisplacement: Double,
        rawBodyDisplacement: Double,
        takeoffTrigger: TakeoffTrigger?,
        takeoffThreshold: Double,
        landingThreshold: Double,
    ) = if (areBothFeetNearBaseline(metrics)) {
        true
    } else if (takeoffTrigger != null) {
        false
    } else {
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
     * The stored reference height is preferred, so thresholds do not follow the fluctuating live
     * bounds.
     */
    private fun countingBodyHeight(metrics: TiduanJumpRopePoseMetrics) =
        countingReferenceHeights.height(metrics.scaleSource) ?: metrics.countingScaleHeight

    /**
     * Time since the last count, or since counting began if there is none; null outside counting.
     */
    private fun noCountDurationMs(timestampMs: Double): Double? {
        val counting = flowState as? FlowState.Counting ?: return null
        return maxOf(0.0, timestampMs - (lastCountTimestampMs ?: counting.startedAtMs))
    }

    private fun shouldReanchorAfterLongNoCount(timestampMs: Double) =
        noCountDurationMs(timestampMs)?.let { it > config.countingNoCountBodyCheckDelayMs } ?: false

    /**
     * Emits no_count_watch after at least 1000 ms without a count, and at most once per 1000 ms.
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

    /**
     * When no frame state is passed, it is rebuilt from the metrics without smoothing; the
     * arguments are positional and follow the diagnostics declaration.
     */
    private fun counterDiagnostics(
        metrics: TiduanJumpRopePoseMetrics?,
        timestampMs: Double,
        frameState: MotionFrameState? = null,
        event: String? = null,
    ): TiduanJumpRopeCounterDiagnostics {
        val resolvedFrameState = frameState ?: metrics?.let {
            motionFrameState(
                metrics = it,
                timestampMs = timestampMs,
            )
        }
        val noCountDurationMs = noCountDurationMs(timestampMs)
        return TiduanJumpRopeCounterDiagnostics(
            resolvedFrameState?.let {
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

    /**
     * Weight 0.04 moves a 0.50 baseline only to 0.504 toward a 0.60 reading.
     */
    private fun slowlyAdaptBaseline(metrics: TiduanJumpRopePoseMetrics) {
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

    /**
     * Snaps every baseline and both centers to this frame, so its displacement is zero; null limb
     * readings clear those baselines.
     */
    private fun resetMotionBaseline(metrics: TiduanJumpRopePoseMetrics) {
        baselineBodyCenterY = metrics.motionCenterY
        baselineLeftFootY = metrics.leftFootY
        baselineLeftKneeY = metrics.leftKneeY
        baselineRightFootY = metrics.rightFootY
        baselineRightKneeY = metrics.rightKneeY
        lastMotionCenterY = metrics.motionCenterY
        smoothedBodyCenterY = metrics.motionCenterY
    }

    /**
     * A null baseline simply takes the current value.
     */
    private fun adaptedBaseline(baseline: Double?, current: Double, weight: Double) =
        baseline?.let { it * (1.0 - weight) + current * weight } ?: current

    /**
     * A null reading keeps the old baseline, even when that baseline is null.
     */
    private fun adaptedOptionalBaseline(baseline: Double?, current: Double?, weight: Double) =
        current?.let { adaptedBaseline(baseline, it, weight) } ?: baseline

    /**
     * Adds the finished window to the totals and, when counting during a long no-count run, clears
     * motion tracking before the frame is handled.
     */
    private fun closePoseLostWindow(timestampMs: Double) {
        val startedAtMs = poseLostStartedAtMs ?: return
        val durationMs = maxOf(0.0, timestampMs - startedAtMs)
        poseLostDurationMs += durationMs
        poseLostWindowCount += 1
        longestPoseLostWindowMs = maxOf(longestPoseLostWindowMs, durationMs)
        if (flowState is FlowState.Counting && shouldPromptCountingBodyCheck(timestampMs)) {
            clearMotionTrackingAfterPoseLoss()
        }
        poseLostStartedAtMs = null
    }

    /**
     * Compares the time since the last count, or since counting began, with
     * countingNoCountBodyCheckDelayMs; false outside counting.
     */
    private fun shouldPromptCountingBodyCheck(timestampMs: Double): Boolean {
        val counting = flowState as? FlowState.Counting ?: return false
        return timestampMs - (lastCountTimestampMs ?: counting.startedAtMs) >
            config.countingNoCountBodyCheckDelayMs
    }

    /**
     * Tries the hip-based extractor first and falls back to one that estimates the torso from the
     * knees and shoulders.
     */
    private fun standingPoseMetrics(sample: TiduanPoseSample): TiduanJumpRopePoseMetrics? =
        strictStandingPoseMetrics(sample) ?: faceAnchoredStandingPoseMetrics(sample)

    /**
     * Needs reliable shoulders, hips, nose and ankles, an upright vertical order, a level and
     * upright torso, and a long enough lower body; any failure returns null.
     */
    private fun strictStandingPoseMetrics(sample: TiduanPoseSample): TiduanJumpRopePoseMetrics? {
        val leftShoulder = reliablePoint(sample.leftShoulder) ?: return null
        val rightShoulder = reliablePoint(sample.rightShoulder) ?: return null
        val leftHip = reliablePoint(sample.leftHip) ?: return null
        val rightHip = reliablePoint(sample.rightHip) ?: return null
        val nose = reliablePoint(sample.nose) ?: return null
        val leftAnkle = reliablePoint(sample.leftAnkle) ?: return null
        val rightAnkle = reliablePoint(sample.rightAnkle) ?: return null
        // The nose is appended to the reliable keypoints, so it is always part of the count and
        // the bounds.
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
        // Nose above shoulders, shoulders above hips, hips above ankles, with larger y meaning
        // higher.
        val hasUsefulVerticalOrder =
            nose.y > shoulderCenterY &&
                shoulderCenterY > hipCenterY &&
                hipCenterY > ankleCenterY
        if (!hasUsefulVerticalOrder) {
            return null
        }

        // Bounds with no height or width cannot scale thresholds, so the pose is rejected.
        val bounds = poseBounds(reliablePoints)
        if (bounds.height <= 0.0 || bounds.width <= 0.0) {
            return null
        }
        if (ankleCenterY < MinimumStandingAnkleY || shoulderCenterY > MaximumStandingShoulderY) {
            return null
        }
        // For a bounds width of 0.1 the torso limit is max(0.035, 0.06) = 0.06, so the absolute
        // floor governs narrow boxes.
        val shoulderAboveHipLimit = maxOf(bounds.width * MaximumStandingShoulderHipOffsetRatio, MaximumStandingShoulderHipOffset)
        val hipOverAnkleLimit = maxOf(bounds.width * MaximumStandingHipAnkleOffsetRatio, MaximumStandingHipAnkleOffset)
        // Reject poses whose torso leans too far sideways or whose shoulders/hips are tilted.
        if (Math.abs(shoulderCenterX - hipCenterX) > shoulderAboveHipLimit ||
            Math.abs(hipCenterX - ankleCenterX) > hipOverAnkleLimit ||
            Math.abs(leftShoulder.y - rightShoulder.y) > bounds.height * MaximumStandingShoulderLevelDifferenceRatio ||
            Math.abs(leftHip.y - rightHip.y) > bounds.height * MaximumStandingHipLevelDifferenceRatio
        ) {
            return null
        }

        // The hip-to-ankle span must be positive and at least 43% of the bounds height.
        val lowerBodyHeight = lowerBodyHeight(topY = hipCenterY, footCenterY = ankleCenterY)
            ?: return null
        val shortLowerBodyRatio = lowerBodyHeight / bounds.height
        if (shortLowerBodyRatio < MinimumStandingHipToAnkleHeightRatio) {
            return null
        }

        // Nine or more points give full quality; seven give about 0.78.
        val confidence = (reliablePoints.size / 9.0).coerceAtMost(1.0)
        // Positional arguments: the hip center fills three center slots and the bounds height
        // fills two height slots, as the named call in fullBodyCountingPoseMetrics does.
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

    /**
     * Used when the hips are unreliable; it needs reliable shoulders, nose, knees and ankles.
     */
    private fun faceAnchoredStandingPoseMetrics(sample: TiduanPoseSample): TiduanJumpRopePoseMetrics? {
        val leftShoulder = reliablePoint(sample.leftShoulder) ?: return null
        val rightShoulder = reliablePoint(sample.rightShoulder) ?: return null
        val nose = reliablePoint(sample.nose) ?: return null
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

        // The estimated center must fall between the shoulders and the knees, so the order check
        // includes the knees too.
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
        // Uses the same absolute limits and width ratios as the strict extractor, with knee tilt
        // in place of hip tilt.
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

    private fun standingReliablePoints(sample: TiduanPoseSample, nose: TiduanPosePoint): List<TiduanPosePoint> =
        sample.reliableKeypoints(config.minimumKeypointConfidence) + nose

    // A missing knee is accepted; a reliable one must lie between hip and ankle.
    private fun isOptionalStandingKnee(knee: TiduanPosePoint?, hip: TiduanPosePoint, ankle: TiduanPosePoint): Boolean {
        val reliableKnee = reliablePoint(knee) ?: return true
        return hip.y > reliableKnee.y && reliableKnee.y > ankle.y
    }

    /**
     * Counting prefers full-body metrics and falls back to lower-body metrics only under the
     * degraded-run rules.
     */
    private fun countingPoseMetrics(sample: TiduanPoseSample): TiduanJumpRopePoseMetrics? {
        return fullBodyCountingPoseMetrics(sample) ?: degradedLowerBodyCountingPoseMetrics(sample)
    }

    /**
     * Needs reliable shoulder and hip y, where one side of each is enough, with the shoulders
     * above the hips.
     */
    private fun fullBodyCountingPoseMetrics(sample: TiduanPoseSample): TiduanJumpRopePoseMetrics? {
        val usablePoints = sample.reliableKeypoints(config.minimumKeypointConfidence)
        val shoulderY = averagedY(sample.leftShoulder, sample.rightShoulder) ?: return null
        val hipY = averagedY(sample.leftHip, sample.rightHip) ?: return null
        if (shoulderY <= hipY) return null

        val points = usablePoints.ifEmpty {
            listOfNotNull(sample.leftShoulder, sample.rightShoulder, sample.leftHip, sample.rightHip)
                .filter { it.isReliable(config.minimumKeypointConfidence) }
        }
        if (points.isEmpty()) return null
        val bounds = poseBounds(points)
        if (bounds.height <= 0.0 || bounds.width <= 0.0) return null

        // With no reliable ankle, bounds.minY is used, which is the lowest point because larger y
        // is higher.
        val ankleY = averagedY(sample.leftAnkle, sample.rightAnkle) ?: bounds.minY
        // May be null when the hips are not above the ankle line; the frame is still accepted,
        // just with no lower-body height.
        val bodyHeight = lowerBodyHeight(hipY, ankleY)
        // Eight or more reliable points give full quality.
        val confidence = min(1.0, usablePoints.size / 8.0)
        return TiduanJumpRopePoseMetrics(
            bodyCenterY = hipY,
            bodyHeight = bounds.height,
            bounds = bounds,
            centerX = bounds.centerX,
            countingScaleHeight = bounds.height,
            footCenterY = ankleY,
            hipCenterY = hipY,
            leftFootY = reliableY(sample.leftAnkle),
            leftKneeY = reliableY(sample.leftKnee),
            lowerBodyHeight = bodyHeight,
            motionCenterY = hipY,
            scaleSource = TiduanJumpRopeScaleSource.FullBody,
            quality = confidence,
            poseSupport = TiduanJumpRopePoseSupport.FullBody,
            rightFootY = reliableY(sample.rightAnkle),
            rightKneeY = reliableY(sample.rightKnee),
        )
    }

    /**
     * Needs a stored full-body reference, an allowed degraded run and all six hip, knee and ankle
     * points; the scale comes from the stored reference, not from these bounds.
     */
    private fun degradedLowerBodyCountingPoseMetrics(sample: TiduanPoseSample): TiduanJumpRopePoseMetrics? {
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
        if (lowerBodyHeight < fullBodyHeightReference * MinimumDegradedHipToFootHeightRatio || lowerBodyHeight > fullBodyHeightReference * MaximumDegradedHipToFootHeightRatio) {
            return null
        }

        val bounds = poseBounds(points)
        if (bounds.height <= 0.0 || bounds.width <= 0.0) return null

        // Six points give a quality of 0.75.
        val confidence = min(1.0, points.size / 8.0)
        return TiduanJumpRopePoseMetrics(
            bodyCenterY = hipY,
            bodyHeight = fullBodyHeightReference,
            bounds = bounds,
            centerX = bounds.centerX,
            countingScaleHeight = fullBodyHeightReference,
            footCenterY = footY,
            hipCenterY = hipY,
            leftFootY = leftAnkle.y,
            leftKneeY = leftKnee.y,
            lowerBodyHeight = lowerBodyHeight,
            motionCenterY = hipY,
            scaleSource = TiduanJumpRopeScaleSource.FullBody,
            quality = confidence,
            poseSupport = TiduanJumpRopePoseSupport.LowerBody,
            rightFootY = rightAnkle.y,
            rightKneeY = rightKnee.y,
        )
    }

    /**
     * Accepts frames within the grace of the last full-body frame. After that, each lower-body
     * frame must follow the previous one within the grace, and the run must stay under 2400 ms
     * from its start. For instance, with a 300 ms grace and a full-body frame at 1000 ms, steady
     * lower-body frames stay accepted until 3400 ms.
     */
    private fun shouldAcceptDegradedLowerBodyCountingPose(timestampMs: Double): Boolean {
        val lastFullTimestamp = lastFullBodyCountingPoseAtMs ?: return false
        if (timestampMs - lastFullTimestamp <= config.degradedCountingPoseGraceMs) return true

        val lastLowerTimestamp = lastLowerBodyCountingPoseAtMs ?: return false
        if (timestampMs - lastLowerTimestamp > config.degradedCountingPoseGraceMs) return false
        return timestampMs - (lowerBodyRecoveryStartedAtMs ?: lastFullTimestamp) <= MaximumConsecutiveLowerBodyCountingPoseMs
    }

    private fun reliablePoint(point: TiduanPosePoint?): TiduanPosePoint? {
        return point?.takeIf { it.isReliable(config.minimumKeypointConfidence) }
    }

    /**
     * An empty list gives zero bounds, which callers reject through their height and width checks.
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

    /**
     * Returns the span only when it is positive and finite; otherwise null.
     */
    private fun lowerBodyHeight(topY: Double, footCenterY: Double): Double? {
        val height = topY - footCenterY
        return height.takeIf { it.isFinite() && it > 0.0 }
    }

    /**
     * Averages whichever sides are reliable, so one side alone is enough.
     */
    private fun averagedY(left: TiduanPosePoint?, right: TiduanPosePoint?): Double? {
        return listOfNotNull(reliableY(left), reliableY(right)).takeIf { it.isNotEmpty() }?.average()
    }

    private fun reliableY(point: TiduanPosePoint?): Double? {
        return point?.takeIf { it.isReliable(config.minimumKeypointConfidence) }?.y
    }

    /**
     * Whole seconds, rounded up with a floor of one: 2100 ms shows 3, and 0 ms shows 1.
     */
    private fun prepareGuideText(remainingMs: Double): String {
        val seconds = ceil(remainingMs / 1000.0).toInt().coerceAtLeast(1)
        return seconds.toString()
    }

    /**
     * Person detection follows whether metrics are present unless overridden, and quality is 0
     * without metrics.
     */
    private fun output(
        phase: TiduanJumpRopeCounterPhase,
        metrics: TiduanJumpRopePoseMetrics?,
        didCountJump: Boolean = false,
        didStartCounting: Boolean = false,
        didStartPreparing: Boolean = false,
        guideText: String,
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

    /**
     * Full-body and lower-body heights captured as references for scale and drift; null means not
     * yet captured.
     */
    private data class CountingReferenceHeights(
        var fullBodyHeight: Double? = null,
        var lowerBodyHeight: Double? = null,
    ) {
        /**
         * The when maps the one scale source it handles to fullBodyHeight; the drift check reads
         * lowerBodyHeight directly.
         */
        fun height(scaleSource: TiduanJumpRopeScaleSource): Double? {
            return when (scaleSource) {
                TiduanJumpRopeScaleSource.FullBody -> fullBodyHeight
            }
        }

        fun merge(other: CountingReferenceHeights) {
            fullBodyHeight = other.fullBodyHeight ?: fullBodyHeight
            lowerBodyHeight = other.lowerBodyHeight ?: lowerBodyHeight
        }
    }

    /**
     * endsAtMs is a var so observeCountingReentryCalibrationIfNeeded can extend the window.
     */
    private data class CountingReentryCalibration(
        val startedAtMs: Double,
        var endsAtMs: Double,
    )

    /**
     * Mutable so the candidate can be averaged in place across frames.
     */
    private data class CountingRearmCandidate(
        var bodyCenterY: Double,
        var bodyHeight: Double,
        var centerX: Double,
        var footCenterY: Double,
        var stableFrameCount: Int,
    )

    /**
     * Flow phases: detecting a standing person, a countdown with a fixed end time, and counting
     * with its start time.
     */
    private sealed interface FlowState {
        data object DetectingPerson : FlowState
        data class Preparing(val startedAtMs: Double, val endsAtMs: Double) : FlowState
        data class Counting(val startedAtMs: Double) : FlowState
    }

    /**
     * Per-frame takeoff result and its inputs, shared by the counting, re-anchor and diagnostics
     * code.
     */
    private data class MotionFrameState(
        val bodyDisplacement: Double,
        val feetNearBaseline: Boolean,
        val kneeAssistedFootTakeoff: Boolean,
        val kneeTakeoffThreshold: Double,
        val landingThreshold: Double,
        val leftFootDisplacement: Double?,
        val leftKneeDisplacement: Double?,
        val rawBodyDisplacement: Double,
        val rawBodyRiseSinceLastFrame: Double?,
        val bodyRiseSinceLastFrame: Double?,
        val returnCandidate: Boolean,
        val rightFootDisplacement: Double?,
        val rightKneeDisplacement: Double?,
        val suppressedTakeoffReason: SuppressedTakeoffReason?,
        val takeoffThreshold: Double,
        val takeoffTrigger: TakeoffTrigger?
    )

    /**
     * The jump latch: Ready can count, CountedTakeoff blocks recounting until release, and
     * WaitingForTakeoffDrop waits for a persisting signal to end.
     */
    private sealed interface MotionState {
        data object Ready : MotionState

        data class WaitingForTakeoffDrop(
            val startedAtMs: Double,
            val trigger: TakeoffTrigger,
        ) : MotionState

        data class CountedTakeoff(
            val startedAtMs: Double,
            val trigger: TakeoffTrigger,
        ) : MotionState
    }

    // Either a trigger (accepted) or a reason (suppressed) is set, never both.
    private data class TakeoffDecision(
        val suppressedReason: SuppressedTakeoffReason?,
        val trigger: TakeoffTrigger?,
    ) {
        companion object {
            fun accepted(trigger: TakeoffTrigger): TakeoffDecision = TakeoffDecision(null, trigger)

            fun suppressed(reason: SuppressedTakeoffReason): TakeoffDecision {
                return TakeoffDecision(reason, null)
            }
        }
    }

    // Body, knee and foot displacements of one frame, with the thresholds used to judge a takeoff.
    private data class TakeoffEvidence(
        val bodyDisplacement: Double,
        val bodyTakeoffThreshold: Double,
        val bodyTriggerDisplacement: Double,
        val feetNearBaseline: Boolean,
        val hasReliableFootBaseline: Boolean,
        val hasReliableKneeBaseline: Boolean,
        val landingThreshold: Double,
        val leftFootDisplacement: Double?,
        val leftKneeDisplacement: Double?,
        val rawBodyDisplacement: Double,
        val rightFootDisplacement: Double?,
        val rightKneeDisplacement: Double?,
        val strongFootThreshold: Double,
        val strongKneeThreshold: Double,
        val bodyRiseSinceLastFrame: Double?,
        val rawBodyRiseSinceLastFrame: Double?
    ) {
        val bothFeetStrong: Boolean
            get() = hasBothFootLift(strongFootThreshold)

        val bothKneesStrong: Boolean
            get() = hasBothKneeLift(strongKneeThreshold)

        /**
         * Foot-off support is a body rise of 20% of the threshold, or any knee at half of its
         * strong threshold.
         */
        val hasFootOffSupport: Boolean
            get() =
                bodyTriggerDisplacement >= bodyTakeoffThreshold * BodySupportRatio ||
                    hasKneeFootOffSupport

        val bothFeetConfirmedOff: Boolean
            get() = isConfirmedFootOff(leftFootDisplacement) && isConfirmedFootOff(rightFootDisplacement)

        val hasStrongBilateralFootTakeoffSupport: Boolean
            get() =
                bodyTriggerDisplacement >= bodyTakeoffThreshold * BilateralFootBodySupportRatio ||
                    hasBothKneeLift(strongKneeThreshold * BilateralFootKneeSupportRatio)

        /**
         * Knee support lowers the confirmed foot-off height from 0.85 to 0.45 strong thresholds.
         */
        private val confirmedFootOffThreshold: Double
            get() = if (hasKneeFootOffSupport) {
                strongFootThreshold * KneeSupportedFootOffRatio
            } else {
                strongFootThreshold * UnsupportedFootOffRatio
            }

        private val hasKneeFootOffSupport: Boolean
            get() = hasAnyKneeLift(strongKneeThreshold * KneeSupportRatio)

        fun hasAnyFootLift(threshold: Double): Boolean =
            leftFootDisplacement?.let { it >= threshold } == true ||
                rightFootDisplacement?.let { it >= threshold } == true

        fun hasAnyKneeLift(threshold: Double): Boolean =
            leftKneeDisplacement?.let { it >= threshold } == true ||
                rightKneeDisplacement?.let { it >= threshold } == true

        fun hasBothKneeLift(threshold: Double): Boolean =
            leftKneeDisplacement?.let { it >= threshold } == true &&
                rightKneeDisplacement?.let { it >= threshold } == true

        fun hasBothFootLift(threshold: Double): Boolean =
            leftFootDisplacement?.let { it >= threshold } == true &&
                rightFootDisplacement?.let { it >= threshold } == true

        /**
         * A foot is confirmed off only with support and a lift over the confirmed threshold; a
         * missing foot is never confirmed.
         */
        private fun isConfirmedFootOff(displacement: Double?): Boolean =
            hasFootOffSupport && displacement?.let { it >= confirmedFootOffThreshold } == true

        fun hasBilateralFootSupport(singleFootThreshold: Double, bilateralFootThreshold: Double): Boolean {
            val left = leftFootDisplacement ?: return false
            val right = rightFootDisplacement ?: return false
            return (left >= singleFootThreshold && right >= bilateralFootThreshold) ||
                (right >= singleFootThreshold && left >= bilateralFootThreshold)
        }

        /**
         * negativeImpossibleRatio is a negative floor; a foot further below its baseline than this
         * rejects the lift.
         */
        fun hasPlausibleAnyFootLift(singleFootThreshold: Double, negativeImpossibleRatio: Double): Boolean {
            val left = leftFootDisplacement ?: return false
            val right = rightFootDisplacement ?: return false
            return (left >= singleFootThreshold || right >= singleFootThreshold) &&
                left >= negativeImpossibleRatio &&
                right >= negativeImpossibleRatio
        }

        /**
         * Ratios applied to the thresholds above; with a 0.02 strong foot threshold,
         * knee-supported foot-off needs 0.009 and unsupported foot-off needs 0.017.
         */
        companion object {
            const val BodySupportRatio = 0.20
            const val KneeSupportRatio = 0.50
            const val KneeSupportedFootOffRatio = 0.45
            const val UnsupportedFootOffRatio = 0.85
            const val BilateralFootBodySupportRatio = 0.55
            const val BilateralFootKneeSupportRatio = 0.70
        }
    }

    /**
     * Which evidence counted the jump; takeoffTriggerName turns it into diagnostics text.
     */
    private enum class TakeoffTrigger {
        Body,
        Feet,
        Knees
    }

    /**
     * rawValue is the key into suppressedTakeoffReasonCounts, so renaming one splits or resets its
     * tally.
     * Each raw value is the case name with a lower-case first letter; keep them in step when
     * renaming.
     */
    private enum class SuppressedTakeoffReason(val rawValue: String) {
        BelowTakeoffThreshold("belowTakeoffThreshold"),
        BodyTriggerDisabled("bodyTriggerDisabled"),
        FeetNearBaseline("feetNearBaseline"),
        MinimumJumpInterval("minimumJumpInterval"),
        ReliableFootBaseline("reliableFootBaseline"),
        ReliableKneeBaseline("reliableKneeBaseline")
    }
}
