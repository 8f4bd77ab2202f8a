package com.elberia.tiduan.core.recognition.jumprope

import kotlin.math.abs
import kotlin.math.max

class TiduanJumpRopeCounter(
    private val config: TiduanJumpRopeCounterConfig = TiduanJumpRopeCounterConfig(),
) {
    private enum class TakeoffTrigger {
        Body,
        Feet,
        Knees,
    }

    private var motionState: MotionState = MotionState.Ready
    private var baselineBodyCenterY: Double? = null
    private var baselineLeftFootY: Double? = null
    private var baselineRightFootY: Double? = null
    private var baselineLeftKneeY: Double? = null
    private var baselineRightKneeY: Double? = null
    private var lastMotionCenterY: Double? = null
    private var smoothedBodyCenterY: Double? = null
    private var isCountingMotionArmed = false
    private var postReanchorRecoveryEndsAtMs: Double? = null
    private var requiresCountingRearmStability = false
    private var countingRearmCandidate: CountingRearmCandidate? = null
    private var countingReentryCalibration: CountingReentryCalibration? = null
    private var countingReferenceHeights: CountingReferenceHeights = CountingReferenceHeights()
    private var countingCalibrationEndsAtMs: Double? = null
    private var lowerBodyRecoveryStartedAtMs: Double? = null
    private var lastNoCountDiagnosticLoggedAtMs: Double? = null
    private var lastFullBodyCountingPoseAtMs: Double? = null
    private var lastLowerBodyCountingPoseAtMs: Double? = null
    private var lastCountingDriftReanchorAtMs: Double? = null

    // Re-anchors the counting baseline when, after a landing with quiet knees, both feet stay offset from it.
    private fun reanchorCountingBaselineAfterReleasedLandingIfNeeded(
        frameState: MotionFrameState,
        metrics: TiduanJumpRopePoseMetrics,
        timestampMs: Double,
    ): String? {
        // Guards run cheapest-first, and each returns null, so any failed condition leaves the
        // baseline untouched for this frame.
        if (!isCountingMotionArmed) return null
        if (motionState !is MotionState.Ready) return null
        if (frameState.takeoffTrigger != null || !frameState.returnCandidate) return null
        if (!isCountingRearmPoseUsable(metrics)) return null
        if (metrics.poseSupport != TiduanJumpRopePoseSupport.FullBody) return null
        if (!isCountingDriftReanchorCooldownExpired(timestampMs)) return null
        if (!areKneesQuietForReleasedLandingReanchor(frameState)) return null
        if (!hasReleasedLandingFootBaselineOffset(frameState)) return null
        // Reference heights are refreshed before the baseline reset so later scale-drift checks
        // compare against this pose rather than the one before re-anchoring.
        countingReferenceHeights = referenceHeights(metrics)
        resetMotionBaseline(metrics)
        lastCountingDriftReanchorAtMs = timestampMs
        // Stamping the cooldown and opening the recovery window together keeps a second re-anchor
        // from following within 500 ms.
        startPostReanchorRecovery(timestampMs)
        lastNoCountDiagnosticLoggedAtMs = null
        motionState = MotionState.Ready
        return "counting_baseline_reanchored_after_released_landing"
    }

    private fun areKneesQuietForReleasedLandingReanchor(frameState: MotionFrameState): Boolean {
        // Missing knees are dropped by listOfNotNull, and all() on an empty list is true, so a
        // frame with no knees counts as quiet.
        val quietKneeThreshold = frameState.kneeTakeoffThreshold * 0.70
        return listOfNotNull(
            frameState.leftKneeDisplacement,
            frameState.rightKneeDisplacement,
        ).all { displacement -> displacement <= quietKneeThreshold }
    }

    private fun hasReleasedLandingFootBaselineOffset(frameState: MotionFrameState): Boolean {
        val leftFoot = frameState.leftFootDisplacement ?: return false
        val rightFoot = frameState.rightFootDisplacement ?: return false
        // Both feet must clear the larger of two floors; with landingThreshold 0.02 and
        // takeoffThreshold 0.05 this gives max(0.015, 0.016) = 0.016.
        val minimumReleaseDisplacement = max(
            frameState.landingThreshold * 0.75,
            frameState.takeoffThreshold * 0.32,
        )
        return leftFoot >= minimumReleaseDisplacement &&
            rightFoot >= minimumReleaseDisplacement
    }

    private fun isCountingDriftReanchorCooldownExpired(timestampMs: Double): Boolean {
        val lastReanchorAt = lastCountingDriftReanchorAtMs ?: return true
        // With no earlier re-anchor the cooldown counts as expired, so the first re-anchor is
        // never delayed.
        return timestampMs - lastReanchorAt >= 500.0
    }

    private fun startPostReanchorRecovery(timestampMs: Double) {
        // A zero or negative window turns recovery off entirely instead of creating a window that
        // has already ended.
        if (config.postReanchorRecoveryMs <= 0.0) {
            postReanchorRecoveryEndsAtMs = null
            return
        }
        postReanchorRecoveryEndsAtMs = timestampMs + config.postReanchorRecoveryMs
    }

    private fun isPostReanchorRecoveryActive(timestampMs: Double?): Boolean {
        val endsAt = postReanchorRecoveryEndsAtMs ?: return false
        // The end time is inclusive, and a null timestamp always reads as inactive.
        return timestampMs != null && timestampMs <= endsAt
    }

    private fun isLandingLikeForDriftReanchor(frameState: MotionFrameState): Boolean {
        // Taking the larger of the smoothed and raw displacement means a spike in either one rules
        // out a landing.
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
        // Quiet knees are enough on their own, so the foot-offset check matters only when a knee
        // moved.
        return kneesQuiet || hasPersistentFootBaselineOffset(frameState)
    }


    /**
     * Drift in either the full-body or the lower-body scale is enough to report drift.
     */
    private fun hasCountingScaleDrift(metrics: TiduanJumpRopePoseMetrics): Boolean =
        hasScaleDrift(metrics.countingScaleHeight, countingReferenceHeights.fullBodyHeight) ||
            hasScaleDrift(metrics.lowerBodyHeight, countingReferenceHeights.lowerBodyHeight)

    private fun hasScaleDrift(current: Double?, reference: Double?): Boolean {
        // A missing or non-positive reference reports no drift, which also avoids dividing by
        // zero.
        if (current == null || reference == null || reference <= 0.0) return false
        val scaleRatio = current / reference
        // With a drift ratio of 0.2 the accepted band is [0.8, 1.2]; current 0.5 against reference
        // 0.6 gives 0.83, which is not drift.
        val minimumRatio = 1.0 - config.maximumCountingScaleDriftRatio
        val maximumRatio = 1.0 + config.maximumCountingScaleDriftRatio
        return scaleRatio < minimumRatio || scaleRatio > maximumRatio
    }

    private fun hasPersistentFootBaselineOffset(frameState: MotionFrameState): Boolean {
        val leftFoot = frameState.leftFootDisplacement ?: return false
        val rightFoot = frameState.rightFootDisplacement ?: return false
        // This is stricter than the released-landing offset (1.25× landing, 0.45× takeoff versus
        // 0.75× and 0.32×).
        val minimumOffset = max(frameState.landingThreshold * 1.25, frameState.takeoffThreshold * 0.45)
        return leftFoot >= minimumOffset && rightFoot >= minimumOffset
    }



    private fun updateCountingPoseSupportTracking(
        metrics: TiduanJumpRopePoseMetrics,
        timestampMs: Double,
    ) {
        when (metrics.poseSupport) {
            TiduanJumpRopePoseSupport.FullBody -> {
                lastFullBodyCountingPoseAtMs = timestampMs
                // A full-body frame ends any lower-body recovery span in progress.
                clearLowerBodyRecoveryTracking()
            }
            TiduanJumpRopePoseSupport.LowerBody -> {
                // The recovery start is set once per lower-body run and backdated to the last
                // full-body frame when there is one.
                if (lowerBodyRecoveryStartedAtMs == null) {
                    lowerBodyRecoveryStartedAtMs = lastFullBodyCountingPoseAtMs ?: timestampMs
                }
                lastLowerBodyCountingPoseAtMs = timestampMs
            }
        }
    }

    /**
     * After pose loss, all baselines and calibration are dropped, and counting must see a stable
     * rearm pose again before it resumes.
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

    private fun shouldUsePreparingBaselineSample(metrics: TiduanJumpRopePoseMetrics): Boolean =
        baselineBodyCenterY == null || !hasTakeoffMotion(metrics)

    private fun shouldUseCountingCalibrationSample(metrics: TiduanJumpRopePoseMetrics): Boolean =
        baselineBodyCenterY == null || !hasTakeoffMotion(metrics)

    /**
     * Arming is allowed with no baseline yet, near the baseline, or whenever no takeoff motion is
     * present.
     */
    private fun shouldArmCountingMotion(metrics: TiduanJumpRopePoseMetrics): Boolean =
        baselineBodyCenterY == null ||
            isNearMotionBaseline(metrics) ||
            !hasTakeoffMotion(metrics)

    private fun updateCountingRearmCandidate(metrics: TiduanJumpRopePoseMetrics): Boolean {
        if (!isCountingRearmPoseUsable(metrics)) {
            countingRearmCandidate = null
            return false
        }

        val bodyCenterY = metrics.motionCenterY
        val bodyHeight = metrics.countingScaleHeight
        val footCenterY = metrics.footCenterY
        // Tolerances scale with body height but have floors; at a height of 0.5 the center
        // tolerance is max(0.02, 0.012) = 0.02, and at 0.2 the 0.012 floor applies.
        val bodyCenterTolerance = max(bodyHeight * 0.04, 0.012)
        val bodyHeightTolerance = max(bodyHeight * 0.06, 0.02)
        val centerXTolerance = max(metrics.bounds.width * 0.16, 0.025)
        val footCenterTolerance = max(bodyHeight * 0.03, 0.01)
        val candidate = countingRearmCandidate
        // Any component outside tolerance restarts the candidate at count 1; otherwise each field
        // is blended 35% toward the new frame and the count grows.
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
            candidate.apply {
                this.bodyCenterY = adaptedBaseline(this.bodyCenterY, bodyCenterY, 0.35)
                this.bodyHeight = adaptedBaseline(this.bodyHeight, bodyHeight, 0.35)
                this.centerX = adaptedBaseline(this.centerX, metrics.centerX, 0.35)
                this.footCenterY = adaptedBaseline(this.footCenterY, footCenterY, 0.35)
                stableFrameCount += 1
            }
        }
        // Rearming needs at least two consecutive consistent frames.
        return (countingRearmCandidate?.stableFrameCount ?: 0) >= 2
    }

    /**
     * Rearming requires quality of at least 0.75 and all four foot and knee landmarks.
     */
    private fun isCountingRearmPoseUsable(metrics: TiduanJumpRopePoseMetrics): Boolean =
        metrics.quality >= 0.75 &&
            metrics.leftFootY != null &&
            metrics.rightFootY != null &&
            metrics.leftKneeY != null &&
            metrics.rightKneeY != null

    private fun armCountingMotion(metrics: TiduanJumpRopePoseMetrics) {
        if (baselineBodyCenterY == null) {
            resetMotionBaseline(metrics)
        } else {
            // Existing baselines are kept and only missing ones are filled from this frame.
            baselineLeftFootY = baselineLeftFootY ?: metrics.leftFootY
            baselineLeftKneeY = baselineLeftKneeY ?: metrics.leftKneeY
            baselineRightFootY = baselineRightFootY ?: metrics.rightFootY
            baselineRightKneeY = baselineRightKneeY ?: metrics.rightKneeY
            // Smoothing restarts from the current center so it does not carry over pre-arming
            // values.
            smoothedBodyCenterY = metrics.motionCenterY
        }
        isCountingMotionArmed = true
        motionState = MotionState.Ready
        requiresCountingRearmStability = false
        countingRearmCandidate = null
    }

    private fun motionFrameState(
        metrics: TiduanJumpRopePoseMetrics,
        smoothedBodyCenterY: Double? = null,
        previousSmoothedBodyCenterY: Double? = null,
        previousMotionCenterY: Double? = null,
        timestampMs: Double? = null,
    ): MotionFrameState? {
        // Without a body baseline there is nothing to measure against, so no frame state is
        // produced.
        val baselineY = baselineBodyCenterY ?: return null
        // The smoothed center is used when given, and the raw center otherwise.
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
        // A recovery takeoff only counts inside the post-re-anchor window.
        val hasPostReanchorRecoveryTakeoff =
            isPostReanchorRecoveryActive(timestampMs) &&
            hasPostReanchorRecoveryTakeoff(evidence)
        val hasKneeAssistedTakeoff =
            hasKneeAssistedFootTakeoff(evidence) ||
            hasKneeDominantMicroJump(evidence) ||
            hasPostReanchorRecoveryTakeoff
        val takeoffDecision = conservativeTakeoffDecision(
            evidence = evidence,
            hasPostReanchorRecoveryTakeoff = hasPostReanchorRecoveryTakeoff,
        )
        val takeoffTrigger = takeoffDecision.trigger
        val returnCandidate = isReturnCandidate(
            metrics = metrics,
            bodyDisplacement = bodyDisplacement,
            rawBodyDisplacement = rawBodyDisplacement,
            takeoffTrigger = takeoffTrigger,
            takeoffThreshold = evidence.bodyTakeoffThreshold,
            landingThreshold = evidence.landingThreshold,
        )
        // Arguments are positional, so their order must match the MotionFrameState constructor.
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
        // Knee displacement reuses the foot helper against the knee baselines.
        val leftKneeDisplacement = footDisplacement(metrics.leftKneeY, baselineLeftKneeY)
        val rightFootDisplacement = footDisplacement(metrics.rightFootY, baselineRightFootY)
        val rightKneeDisplacement = footDisplacement(metrics.rightKneeY, baselineRightKneeY)
        val footTakeoffThreshold = config.footTakeoffDisplacementRatio * bodyHeight
        // Frame-to-frame rise is null on the first frame, when there is no previous value.
        val bodyRiseSinceLastFrame = previousBodyDisplacement?.let { bodyDisplacement - it }
        val rawBodyRiseSinceLastFrame = previousMotionCenterY?.let { metrics.motionCenterY - it }
        // Arguments are positional, so their order must match the TakeoffEvidence constructor.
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

    private fun conservativeTakeoffDecision(
        evidence: TakeoffEvidence,
        hasPostReanchorRecoveryTakeoff: Boolean,
    ): TakeoffDecision {
        // Checks run in priority order, and each special case reports Feet as the trigger before
        // the general both-feet check runs.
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

}
