/*
 * Checks two pure functions. tiduanJumpRopeTargetProgress turns a project variant into a count
 * target only for the target-count recognition type, with a whole, positive count value.
 * tiduanJumpRopeRecognitionQuality grades a session from its recognition summary, its performance
 * metrics and a duration. The quality grade has three levels, and the reasons for it are listed in
 * a fixed order.
 */
package com.elberia.tiduan.core.recognition.jumprope

import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TiduanJumpRopeRecognitionTest {

    /**
     * Builds an active default variant. Only value and unitCode vary between the cases.
     */
    private fun variant(value: Double?, unitCode: String? = "count") =
        TiduanExerciseProjectVariantView(id = "v", isActive = true, isDefault = true, name = "v", unitCode = unitCode, value = value)

    @Test
    fun targetProgressOnlyForWholePositiveCountTargets() {
        // 130 counted against a target of 100 leaves 0 remaining, not -30, and the target is
        // complete.
        val progress = tiduanJumpRopeTargetProgress("jump_rope_target_count", variant(100.0), recognizedCount = 130)!!
        assertEquals(TiduanJumpRopeTargetProgress(targetCount = 100, recognizedCount = 130, remainingCount = 0), progress)
        assertTrue(progress.isComplete)
        assertEquals(
            TiduanJumpRopeTargetProgress(targetCount = 100, recognizedCount = 0, remainingCount = 100),
            tiduanJumpRopeTargetProgress("jump_rope_target_count", variant(100.0), recognizedCount = -5),
        )

        // The target is refused for another recognition type, a fractional value, a unit other
        // than count, and a zero target.
        assertNull(tiduanJumpRopeTargetProgress("jump_rope", variant(100.0), 1))
        assertNull(tiduanJumpRopeTargetProgress("jump_rope_target_count", variant(12.5), 1))
        assertNull(tiduanJumpRopeTargetProgress("jump_rope_target_count", variant(100.0, unitCode = "s"), 1))
        assertNull(tiduanJumpRopeTargetProgress("jump_rope_target_count", variant(0.0), 1))
    }

    @Test
    fun qualityLevelFollowsFrameAndPoseLossRatios() {
        // poseFrameCount is always accepted plus dropped here, matching what the counter's own
        // summary keeps.
        fun summary(accepted: Int, dropped: Int, lostMs: Double) = TiduanJumpRopeRecognitionSummary(
            acceptedPoseFrameCount = accepted, algorithmVersion = "v", countedJumps = 0,
            droppedPoseFrameCount = dropped, exerciseDurationMs = 0.0,
            poseFrameCount = accepted + dropped, poseLostDurationMs = lostMs,
        )
        fun metrics(frames: Int, slow: Int) = TiduanJumpRopePerformanceMetrics(0, 0.0, 0.0, 0.0, 0.0, frames, slow, 0)

        // 10 dropped of 110 frames, no slow frames and no pose loss give the level reliable.
        val reliable = tiduanJumpRopeRecognitionQuality(summary(100, 10, 0.0), metrics(100, 0), 10_000.0)
        assertEquals("reliable", reliable.level)

        // 25 slow of 100 frames and 2000 ms lost of 10000 ms both raise a reason. The ratio is the
        // lost time over the third argument: 2000 / 10000 = 0.2.
        val degraded = tiduanJumpRopeRecognitionQuality(summary(100, 10, 2_000.0), metrics(100, 25), 10_000.0)
        assertEquals("degraded", degraded.level)
        // The slow-frame reason comes before the pose-loss reason.
        assertEquals(listOf("high_slow_vision_frame_ratio", "high_pose_lost_duration_ratio"), degraded.reasons)
        assertEquals(0.2, degraded.poseLostDurationRatio, 1e-9)

        // 35 dropped of 100 frames is enough for unreliable on its own.
        assertEquals("unreliable", tiduanJumpRopeRecognitionQuality(summary(65, 35, 0.0), metrics(100, 0), 10_000.0).level)
        // No vision frames and a zero duration also grade as unreliable, even with every pose
        // frame accepted.
        assertEquals("unreliable", tiduanJumpRopeRecognitionQuality(summary(7, 0, 0.0), metrics(0, 0), 0.0).level)
    }
}
