package com.elberia.tiduan.core.recognition.jumprope

import kotlin.math.max
import kotlin.math.min

class TiduanJumpRopeCounter(private val config: TiduanJumpRopeCounterConfig) {
    private var count: Int = 0
    private var countingReferenceHeights: CountingReferenceHeights? = null
    /**
     * Null when no counting calibration window is pending.
     */
    private var countingCalibrationEndsAtMs: Double? = null
    private var isCountingMotionArmed: Boolean = false
    private var countingReentryCalibration: CountingReentryCalibration? = null
    private var baselineLeftFootY: Double? = null
    private var baselineRightFootY: Double? = null
    private var baselineLeftKneeY: Double? = null
    private var baselineRightKneeY: Double? = null
    private var baselineBodyCenterY: Double? = null
    private var smoothedBodyCenterY: Double? = null
    private var lastMotionCenterY: Double? = null
    /**
     * Null until the first counted takeoff, or after a calibration that resets it.
     */
    private var lastCountTimestampMs: Double? = null
    /**
     * Set only when a counted-takeoff latch is released. Cleared on every count.
     */
    private var lastTakeoffLatchReleasedAtMs: Double? = null
    private var motionState: MotionState = MotionState.Ready
    private var lastNoCountDiagnosticLoggedAtMs: Double? = null
    private var countingRearmCandidate: CountingRearmCandidate? = null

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

    /**
     * The order sets precedence. When both feet are strong, only bilateral support decides, and
     * the body fallback is never reached.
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
     * The body fallback accepts only with no reliable foot or knee baseline and a rise of at least
     * 1.45 times the threshold. For a threshold of 0.02, that is 0.029.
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
     * Every branch suppresses. The order only picks which reason is reported.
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

    private fun isCountingCalibrationActive(sampleTimestampMs: Double): Boolean {
        // A null end time means no calibration is pending, which reads as inactive.
        return countingCalibrationEndsAtMs?.let { endsAt ->
            sampleTimestampMs < endsAt
        } == true
    }

    private fun calibrateCountingBaseline(
        metrics: TiduanJumpRopePoseMetrics,
        resetsLastCountTimestamp: Boolean = true,
    ) {
        isCountingMotionArmed = true
        motionState = MotionState.Ready
        if (resetsLastCountTimestamp) {
            lastCountTimestampMs = null
        }
        // Each baseline is passed to the adapt helpers with weight 0.35 and the current sample.
        baselineBodyCenterY = adaptedBaseline(baselineBodyCenterY, metrics.motionCenterY, 0.35)
        baselineLeftFootY = adaptedOptionalBaseline(baselineLeftFootY, metrics.leftFootY, 0.35)
        baselineLeftKneeY = adaptedOptionalBaseline(baselineLeftKneeY, metrics.leftKneeY, 0.35)
        baselineRightFootY = adaptedOptionalBaseline(baselineRightFootY, metrics.rightFootY, 0.35)
        baselineRightKneeY = adaptedOptionalBaseline(baselineRightKneeY, metrics.rightKneeY, 0.35)
        // Both the last and the smoothed center restart at this sample, so the next rise is
        // measured from the recalibrated pose.
        lastMotionCenterY = metrics.motionCenterY
        smoothedBodyCenterY = metrics.motionCenterY
    }

    private fun startCountingReentryCalibration(timestampMs: Double) {
        countingReentryCalibration = CountingReentryCalibration(
            startedAtMs = timestampMs,
            endsAtMs = timestampMs + config.calibrationDurationMs,
        )
        // The no-count diagnostic throttle restarts for the new calibration window.
        lastNoCountDiagnosticLoggedAtMs = null
    }

    private fun observeCountingReentryCalibrationIfNeeded(
        sample: TiduanPoseSample,
        metrics: TiduanJumpRopePoseMetrics,
        startedAtMs: Double,
    ): TiduanJumpRopeCounterOutput? {
        val calibration = countingReentryCalibration ?: return null
        // Once the window has passed, the re-entry state is cleared and null is returned, so the
        // caller goes back to normal counting for this sample.
        if (sample.timestampMs >= calibration.endsAtMs) {
            countingReentryCalibration = null
            countingRearmCandidate = null
            return null
        }

        val freshMetrics = standingPoseMetrics(sample)
        val metricsForCalibration = freshMetrics
            ?.takeIf { isPoseStanding(it) }
        val isStanding = metricsForCalibration != null
        val canRearm = metricsForCalibration
            ?.let { shouldUseCountingCalibrationSample(it) }
            ?: false

        val outputMetrics = metricsForCalibration ?: metrics
        val calibrationPhase = TiduanJumpRopeCounterPhase.Counting(
            elapsedMs = (sample.timestampMs - startedAtMs).coerceAtLeast(0.0),
        )
        val event = if (isStanding && canRearm) {
            val standing = requireNotNull(metricsForCalibration)
            countingReferenceHeights = referenceHeights(standing)
            // The last count time is kept, so the minimum jump interval still runs from the jump
            // counted before re-entry.
            calibrateCountingBaseline(standing, resetsLastCountTimestamp = false)
            "counting_reentry_calibrating"
        } else {
            // Keep calibrating at least 350 ms past this sample, but never beyond 1600 ms after it started.
            calibration.endsAtMs = min(
                max(
                    calibration.endsAtMs,
                    sample.timestampMs + 350.0,
                ),
                calibration.startedAtMs + 1600.0,
            )
            // The window was changed in place on the same object. This keeps re-entry calibration
            // active for later samples.
            countingReentryCalibration = calibration
            countingRearmCandidate = null
            "counting_reentry_calibration_extended"
        }
        return output(
            phase = calibrationPhase,
            metrics = outputMetrics,
            statusText = "请站稳后继续",
            diagnostics = counterDiagnostics(
                metrics = outputMetrics,
                timestampMs = sample.timestampMs,
                event = event,
            ),
        )
    }

    private fun countTakeoff(timestampMs: Double): Boolean {
        // A null last count becomes negative infinity, so the first takeoff always clears the
        // minimum interval.
        if (timestampMs - (lastCountTimestampMs ?: Double.NEGATIVE_INFINITY) < config.minimumJumpIntervalMs) {
            return false
        }

        count += 1
        // Clears the diagnostic throttle and the latch-release marker, so post-release checks
        // apply only after the next release.
        lastCountTimestampMs = timestampMs
        lastNoCountDiagnosticLoggedAtMs = null
        lastTakeoffLatchReleasedAtMs = null
        return true
    }

    /**
     * The latch stays set until the minimum jump interval has passed since the counted takeoff
     * began.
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
     * When the takeoff signal is still present after the automatic reset time, the state waits for
     * it to drop instead of returning to Ready. This keeps a held pose from being counted again.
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

    private fun shouldSuppressWeakRetakeoffAfterLatchRelease(
        frameState: MotionFrameState?,
        timestampMs: Double,
    ): Boolean {
        val releasedAt = lastTakeoffLatchReleasedAtMs ?: return false
        // Weak re-takeoffs are suppressed only within 80 ms of a latch release. Later frames, or a
        // missing frame state, are never suppressed here.
        if (frameState == null || timestampMs - releasedAt > 80.0) {
            return false
        }
        return !hasClearPostLatchReleaseTakeoff(frameState)
    }

    private fun shouldCountClearTakeoffAfterLatchRelease(frameState: MotionFrameState?): Boolean {
        if (lastTakeoffLatchReleasedAtMs == null) return false
        if (frameState == null) {
            return false
        }
        return hasClearPostLatchReleaseTakeoff(frameState)
    }

    /**
     * Both foot displacements must be present. After that, either the larger body rise reaches
     * 1.10 times the takeoff threshold, or both feet reach 0.80 times the landing threshold while
     * not near baseline.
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

    private fun hasAssistedBilateralFootTakeoff(evidence: TakeoffEvidence): Boolean {
        // A reliable knee baseline turns this path off, as does a body rise below 0.75 times the
        // threshold.
        if (evidence.hasReliableKneeBaseline || evidence.bodyTriggerDisplacement < evidence.bodyTakeoffThreshold * 0.75) {
            return false
        }
        if (evidence.hasBothFootLift(evidence.strongFootThreshold * 0.85)) {
            return true
        }
        return hasAsymmetricAssistedFootTakeoff(evidence)
    }

    /**
     * With a strong foot threshold of 0.05 and a landing threshold of 0.02, the single-foot
     * threshold is 0.03. The bilateral threshold is max(0.015, 0.0225), which is 0.0225.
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

    private fun hasMovementAssistedAsymmetricTakeoff(evidence: TakeoffEvidence): Boolean {
        if (!hasRisingBodySupport(evidence, minimumBodyRatio = 0.50)) return false
        if (!evidence.hasAnyKneeLift(evidence.strongKneeThreshold * 0.85) &&
            !evidence.hasBothKneeLift(evidence.strongKneeThreshold * 0.55)
        ) {
            return false
        }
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

    private fun hasMicroJumpBodyRise(evidence: TakeoffEvidence): Boolean {
        if (evidence.bodyTriggerDisplacement < evidence.bodyTakeoffThreshold * 0.40) {
            return false
        }
        // The 0.001 floor keeps a zero takeoff threshold from accepting a frame with no real rise.
        val minimumRiseStep = max(evidence.bodyTakeoffThreshold * 0.08, 0.001)
        // A missing per-frame rise becomes negative infinity, so it never meets the step.
        if ((evidence.bodyRiseSinceLastFrame ?: Double.NEGATIVE_INFINITY) >= minimumRiseStep) {
            return true
        }
        if ((evidence.rawBodyRiseSinceLastFrame ?: Double.NEGATIVE_INFINITY) >= minimumRiseStep) {
            return true
        }
        // With no qualifying per-frame rise, the displacement alone must reach 0.90 times the
        // threshold.
        return evidence.bodyTriggerDisplacement >= evidence.bodyTakeoffThreshold * 0.90
    }

    private fun hasRisingBodySupport(
        evidence: TakeoffEvidence,
        minimumBodyRatio: Double,
    ): Boolean {
        if (evidence.bodyTriggerDisplacement < evidence.bodyTakeoffThreshold * minimumBodyRatio) {
            return false
        }
        val bodyRiseSinceLastFrame = evidence.bodyRiseSinceLastFrame
        // With no previous frame to compare, the displacement check alone is enough.
        if (bodyRiseSinceLastFrame != null) {
            return bodyRiseSinceLastFrame >= max(evidence.bodyTakeoffThreshold * 0.12, 0.0015)
        }
        return true
    }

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

    /**
     * Null when either value is missing. Otherwise the result is the position minus its baseline,
     * with the sign kept.
     */
    private fun footDisplacement(footY: Double?, baseline: Double?): Double? {
        if (footY == null || baseline == null) return null
        return footY - baseline
    }

    /**
     * Any missing foot position or baseline returns false, so unknown feet never count as landed.
     * With a body height of 0.5 and a return ratio of 0.04, each foot must be within 0.02 of its
     * baseline.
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

    /**
     * Same rule as for the feet, applied to knee positions and knee baselines.
     */
    private fun areBothKneesNearBaseline(metrics: TiduanJumpRopePoseMetrics): Boolean {
        val leftKneeY = metrics.leftKneeY ?: return false
        val rightKneeY = metrics.rightKneeY ?: return false
        val leftBaseline = baselineLeftKneeY ?: return false
        val rightBaseline = baselineRightKneeY ?: return false
        val bodyHeight = countingBodyHeight(metrics)
        val threshold = bodyHeight * config.landingReturnRatio
        return leftKneeY - leftBaseline <= threshold && rightKneeY - rightBaseline <= threshold
    }

    private fun hasTakeoffMotion(metrics: TiduanJumpRopePoseMetrics): Boolean {
        val frameState = motionFrameState(metrics) ?: return false
        return frameState.takeoffTrigger != null
    }
}
