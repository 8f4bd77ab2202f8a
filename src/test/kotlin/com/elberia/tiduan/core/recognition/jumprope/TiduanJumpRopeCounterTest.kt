/*
 * Drives TiduanJumpRopeCounter one frame at a time through Run, which stamps each sample 50 ms
 * after the previous one and keeps every output. The tests then check phases, counts, guide texts,
 * diagnostics events and the summary. samplePose builds the nine keypoints from a few settings:
 * lift raises the upper body, feetLift raises the legs, and scale, cx and upsideDown move the body
 * away from a centred standing pose. The counter keeps phase, calibration and loss state across
 * observe calls, so each test builds a fresh Run.
 */
package com.elberia.tiduan.core.recognition.jumprope

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Runs the counter on synthetic pose streams at 20 frames per second. Coordinates grow upward, as
 * the counter expects: ankles at 0.10, knees 0.30, hips 0.50, shoulders 0.75, nose 0.85.
 */
class TiduanJumpRopeCounterTest {

    private class Run(val counter: TiduanJumpRopeCounter = TiduanJumpRopeCounter()) {
        /**
         * Timestamp in ms for the next frame. Only frame advances it, so output index i carries t
         * = 50·i unless a test moves t by hand.
         */
        var t = 0.0
        /**
         * Every output in arrival order. Tests read timing from the position in this list, as in
         * the 4750 ms check: index 95 × 50 ms.
         */
        val outputs = mutableListOf<TiduanJumpRopeCounterOutput>()

        fun frame(sample: TiduanPoseSample?): TiduanJumpRopeCounterOutput {
            // A null sample becomes an empty sample at the current time, so pose loss still moves
            // the counter's clock forward.
            val output = counter.observe(sample ?: TiduanPoseSample.empty(t))
            outputs += output
            t += 50.0
            return output
        }

        fun pose(
            lift: Double = 0.0,
            feetLift: Double = lift,
            cx: Double = 0.5,
            scale: Double = 1.0,
            upsideDown: Boolean = false,
        ) = frame(samplePose(t, lift, feetLift, cx, scale, upsideDown))

        /**
         * Calls step until t is ms past its start, so step must advance t. At 50 ms per frame, 800
         * ms is 16 frames.
         */
        fun repeat(ms: Double, step: Run.() -> Unit) {
            val end = t + ms
            while (t < end) step()
        }

        /** Stands until counting starts, then through the calibration window. */
        fun startCounting(settle: Boolean = true) {
            // last() feeds one standing frame when nothing was observed yet, so this loop always
            // has a phase to test.
            while (last().phase !is TiduanJumpRopeCounterPhase.Counting) pose()
            // 800 ms (16 frames) clears the 600 ms calibration window that starts with counting.
            if (settle) repeat(800.0) { pose() }
        }

        fun last(): TiduanJumpRopeCounterOutput = if (outputs.isEmpty()) pose() else outputs.last()

        /** Two airborne frames, then four landed frames. */
        fun jump(height: Double = 0.05) {
            // A jump takes 300 ms: two airborne frames (100 ms) and four landed ones. That is
            // twice the 150 ms minimum interval between takeoffs.
            pose(height); pose(height)
            pose(); pose(); pose(); pose()
        }
    }

    @Test
    fun jumpSequenceCountsEachTakeoffOnceAfterCountdownAndCalibration() {
        val run = Run()
        run.startCounting()

        // Each start flag must be raised on exactly one frame. A flag repeated on a later frame
        // would fail these sizes.
        val preparing = run.outputs.filter { it.didStartPreparing }
        val started = run.outputs.filter { it.didStartCounting }
        assertEquals(1, preparing.size)
        assertEquals(1, started.size)
        assertEquals("开始跳绳", started.single().guideText)
        // 700 ms of stable standing, then the 4050 ms countdown.
        assertEquals(700.0 + 4050.0, run.outputs.indexOf(started.single()) * 50.0, 0.0)

        // This is the standard-library repeat(Int), not Run.repeat: six jumps of 300 ms each.
        repeat(6) { run.jump() }

        assertEquals(6, run.last().count)
        // The count and the flag total are equal, so each jump raises didCountJump on exactly one
        // frame.
        assertEquals(6, run.outputs.count { it.didCountJump })
        // Counting started at t = 4750 ms, so nowMs 1000 ms later gives 1000 ms. The exercise
        // duration runs from the counting start, not from the first frame.
        val summary = run.counter.summary(nowMs = 4750.0 + 1000.0)
        assertEquals(6, summary.countedJumps)
        assertEquals(1000.0, summary.exerciseDurationMs, 0.0)
        assertEquals(summary.poseFrameCount, summary.acceptedPoseFrameCount + summary.droppedPoseFrameCount)

        // After reset the summary is empty, and the next standing frame starts over at person
        // detection.
        run.counter.reset()
        assertEquals(0, run.counter.summary().countedJumps)
        assertEquals(TiduanJumpRopeCounterPhase.DetectingPerson, run.pose().phase)
    }

    @Test
    fun jitterBodyOnlyBobbingAndJumpsDuringCalibrationAreNotCounted() {
        val run = Run()
        // With settle = false the next frames fall inside calibration, where the jump below takes
        // place.
        run.startCounting(settle = false)
        // Calibration runs 600 ms from the counting start: a jump inside it is not counted.
        run.jump()
        assertEquals(0, run.last().count)
        // 800 ms of standing moves the counter past calibration before the jitter and bobbing
        // checks.
        run.repeat(800.0) { pose() }

        // Keypoint jitter far below the takeoff thresholds.
        run.repeat(2000.0) { pose(lift = if ((t / 50.0).toInt() % 2 == 0) 0.003 else 0.0) }
        // The upper body rises while both feet stay on the ground.
        repeat(4) { run.pose(lift = 0.05, feetLift = 0.0); run.pose(lift = 0.05, feetLift = 0.0); run.pose(); run.pose() }

        assertEquals(0, run.last().count)
        // getValue throws when the key is absent. So this also checks that the bobbing frames were
        // suppressed under feetNearBaseline.
        assertTrue(run.counter.summary().suppressedTakeoffReasonCounts.getValue("feetNearBaseline") > 0)
    }

    @Test
    fun takeoffLatchCountsABounceOrAHeldJumpOnlyOnce() {
        val run = Run()
        run.startCounting()

        // Down and up again within the 150 ms minimum interval.
        run.pose(0.05); run.pose(); run.pose(0.05)
        // After the bounce, six landed frames; the two takeoffs 100 ms apart add only one to the
        // count.
        run.repeat(300.0) { pose() }
        assertEquals(1, run.last().count)

        // Staying in the air well past the automatic landing reset.
        run.repeat(1500.0) { pose(0.05) }
        // The 30 airborne frames and the landing add exactly one to the count, taking it from 1 to
        // 2.
        run.repeat(300.0) { pose() }
        assertEquals(2, run.last().count)
        assertTrue(run.outputs.any { it.diagnostics?.event == "takeoff_signal_stuck_waiting_drop" })

        // A normal jump still counts after the long hold, so the latch was released by the
        // landing.
        run.jump()
        assertEquals(3, run.last().count)
    }

    @Test
    fun posesThatAreNotAStableStandingPersonNeverStartTheCountdown() {
        // Each case is a per-frame step. In the scale 0.4 case the nose sits at 0.10 + 0.75·0.4 =
        // 0.40 instead of 0.85. In the swaying case cx alternates between 0.42 and 0.5 on even and
        // odd frames.
        val cases: List<Pair<String, Run.() -> Unit>> = listOf(
            "upside down" to { pose(upsideDown = true) },
            "off centre" to { pose(cx = 0.1) },
            "too small" to { pose(scale = 0.4) },
            "swaying" to { pose(cx = if ((t / 50.0).toInt() % 2 == 0) 0.42 else 0.5) },
            "no person" to { frame(null) },
        )
        for ((name, step) in cases) {
            val run = Run()
            // 3000 ms is 60 frames, far more than the 700 ms of stable standing that starts the
            // countdown for a good pose.
            run.repeat(3000.0, step)
            assertFalse(name, run.outputs.any { it.didStartPreparing })
            assertEquals(name, TiduanJumpRopeCounterPhase.DetectingPerson, run.last().phase)
            assertEquals(name, "请全身入镜并站稳", run.last().guideText)
        }
        // Only frames without a usable standing pose are dropped.
        val upsideDown = Run().apply { repeat(500.0) { pose(upsideDown = true) } }.counter.summary()
        // Upside-down frames are all dropped: ten of ten in 500 ms.
        assertEquals(upsideDown.poseFrameCount, upsideDown.droppedPoseFrameCount)
        val offCentre = Run().apply { repeat(500.0) { pose(cx = 0.1) } }.counter.summary()
        // Off-centre frames are all accepted as poses, yet they still keep the countdown from
        // starting.
        assertEquals(offCentre.poseFrameCount, offCentre.acceptedPoseFrameCount)
    }

    @Test
    fun countdownSurvivesShortLossButRestartsOnLongLossOrLeavingAndCanBeReanchored() {
        val run = Run()
        // Re-anchoring before a person is found does nothing.
        run.counter.reanchorPreparationCountdown(0.0)
        assertEquals(TiduanJumpRopeCounterPhase.DetectingPerson, run.pose().phase)
        // 1000 ms of standing passes the 700 ms stability wait, so the countdown begins.
        run.repeat(1000.0) { pose() }
        assertTrue(run.last().phase is TiduanJumpRopeCounterPhase.Preparing)

        // 400 ms of empty frames keeps the countdown running, with the guide asking the user to
        // stand steady.
        run.repeat(400.0) { frame(null) }
        assertTrue(run.last().phase is TiduanJumpRopeCounterPhase.Preparing)
        assertEquals("请站稳后开始", run.last().guideText)
        // 300 ms more, 700 ms in all, ends the countdown. The grace for pose loss therefore lies
        // between 400 and 700 ms.
        run.repeat(300.0) { frame(null) }
        assertEquals(TiduanJumpRopeCounterPhase.DetectingPerson, run.last().phase)

        run.repeat(1000.0) { pose() }
        assertTrue(run.last().phase is TiduanJumpRopeCounterPhase.Preparing)
        // A single off-centre frame leaves Preparing at once.
        run.pose(cx = 0.1)
        assertEquals(TiduanJumpRopeCounterPhase.DetectingPerson, run.last().phase)

        run.repeat(2000.0) { pose() }
        val before = (run.last().phase as TiduanJumpRopeCounterPhase.Preparing).remainingMs
        // run.t is the timestamp of the next frame, so that frame sees no elapsed time and the
        // full 4050 ms countdown.
        run.counter.reanchorPreparationCountdown(run.t)
        val after = (run.pose().phase as TiduanJumpRopeCounterPhase.Preparing).remainingMs
        assertTrue(after > before)
        assertEquals(4050.0, after, 0.0)

        // No frames at all for longer than the grace: the next standing frame restarts detection.
        run.t += 700.0
        // The previous frame is now 750 ms back (the 50 ms step plus 700), longer than the grace.
        assertEquals(TiduanJumpRopeCounterPhase.DetectingPerson, run.pose().phase)
    }

    @Test
    fun poseLossWhileCountingIsToleratedBrieflyAndLongLossNeedsAStableReturn() {
        val run = Run()
        run.startCounting()
        run.jump()

        // Six empty frames while counting stay within the tolerance, so the person still counts as
        // present.
        run.repeat(300.0) { frame(null) }
        assertTrue(run.last().isPersonDetected)
        assertEquals("识别中", run.last().guideText)
        // 200 ms of standing comes between the short loss and the next jump.
        run.repeat(200.0) { pose() }
        run.jump()
        assertEquals(2, run.last().count)

        // Gone for longer than the 2 s body-check delay since the last count.
        run.repeat(2500.0) { frame(null) }
        assertFalse(run.last().isPersonDetected)
        assertEquals("请回到镜头前", run.last().guideText)

        // Back: a jump on the first frames is not counted until the pose has held still and
        // re-entry calibration has passed.
        val rearmEvents = mutableListOf<String?>()
        // This frame is airborne on return, and its takeoff must not count.
        run.pose(0.05); rearmEvents += run.last().diagnostics?.event
        run.pose(); rearmEvents += run.last().diagnostics?.event
        run.pose(); rearmEvents += run.last().diagnostics?.event
        assertEquals(2, run.last().count)
        // The rearm event arrives on the third frame after return; from there motion can count
        // again.
        assertEquals("counting_motion_rearmed_after_return", rearmEvents.last())
        // 700 ms more of standing passes re-entry calibration before the next jump.
        run.repeat(700.0) { pose() }
        run.jump()
        assertEquals(3, run.last().count)

        val summary = run.counter.summary()
        // Two loss windows: 300 ms and 2500 ms. The longest one covers at least the 2500 ms of
        // empty frames.
        assertEquals(2, summary.poseLostWindowCount)
        assertTrue(summary.longestPoseLostWindowMs >= 2500.0)
    }

    private companion object {
        fun samplePose(
            t: Double,
            lift: Double,
            feetLift: Double,
            cx: Double,
            scale: Double,
            upsideDown: Boolean,
        ): TiduanPoseSample {
            fun y(base: Double, extra: Double): Double {
                // Scaling pivots on the ankle height 0.10, so the body shrinks toward the feet.
                // With scale 0.4 a shoulder at 0.75 moves to 0.36. extra is added after scaling,
                // and upsideDown mirrors the result: ankles at 0.90, nose at 0.15.
                val scaled = 0.10 + (base - 0.10) * scale + extra
                return if (upsideDown) 1.0 - scaled else scaled
            }
            // Every keypoint has confidence 0.9. dx is its offset from the body centre cx.
            fun point(dx: Double, base: Double, extra: Double) = TiduanPosePoint(0.9, cx + dx, y(base, extra))
            // Hips, shoulders and nose follow lift; knees and ankles follow feetLift. So lift 0.05
            // with feetLift 0 raises a hip to 0.55 and leaves the ankles at 0.10.
            return TiduanPoseSample(
                leftAnkle = point(-0.04, 0.10, feetLift),
                leftHip = point(-0.04, 0.50, lift),
                leftKnee = point(-0.04, 0.30, feetLift),
                leftShoulder = point(-0.05, 0.75, lift),
                nose = point(0.0, 0.85, lift),
                rightAnkle = point(0.04, 0.10, feetLift),
                rightHip = point(0.04, 0.50, lift),
                rightKnee = point(0.04, 0.30, feetLift),
                rightShoulder = point(0.05, 0.75, lift),
                timestampMs = t,
            )
        }
    }
}
