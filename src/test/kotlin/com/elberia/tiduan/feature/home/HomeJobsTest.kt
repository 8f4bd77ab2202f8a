/*
 * Checks the jump rope path in two halves. First, synthetic CameraX frames pass through
 * TiduanJumpRopeFrameAnalyzer into TiduanJumpRopeRecognitionRuntime, which reports counter outputs
 * as updates. These blank frames hold no person, so the first half checks frame closing,
 * throttling and the session generation gate. Second, hand-made pose samples drive a
 * TiduanJumpRopeCounter with the default sensitivity. Each output becomes a feedback event, and
 * TiduanJumpRopeAudioCueScheduler plays its actions on Robolectric media players.
 */
package com.elberia.tiduan.feature.home

import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaPlayer
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.test.core.app.ApplicationProvider
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeAudioCue
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCountdownToken
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounter
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterOutput
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterPhase
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackAction
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackCoordinator
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackEvent
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSensitivity
import com.elberia.tiduan.core.recognition.jumprope.TiduanPosePoint
import com.elberia.tiduan.core.recognition.jumprope.TiduanPoseSample
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Job 5: camera frames go through TiduanJumpRopeFrameAnalyzer to the runtime, the ML Kit pose
 * recognizer (its stand-in finds no person) and the counter; pose samples at the analyzer's frame
 * cadence make the counter count, and its outputs become the audio cues the screen plays.
 */
@RunWith(RobolectricTestRunner::class)
class HomeJumpRopeTest {

    @Test
    fun framesReachTheCounterAndPoseSamplesCountJumpsWithAudioCues() {
        // What ML Kit's init provider does on a device.
        MlKitContext.initialize(ApplicationProvider.getApplicationContext(), listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
        // Frames: none before a session starts; 33 ms apart, every other one is let through.
        val updates = mutableListOf<TiduanJumpRopeRecognitionUpdate>()
        // The runtime's first argument runs each task at once on the calling thread, so analysis
        // finishes inside analyze.
        val runtime = TiduanJumpRopeRecognitionRuntime({ it.run() }) { updates += it }
        var generation: Int? = null
        // The analyzer reads the session generation through this lambda on every frame; while it
        // is null, no session is active.
        val analyzer = TiduanJumpRopeFrameAnalyzer({ CameraSelector.LENS_FACING_FRONT }, runtime, { generation })
        var closed = 0
        // Timestamps go in as nanoseconds. Idling the main looper lets anything posted there run
        // before the next frame.
        fun frame(ms: Long) {
            analyzer.analyze(imageProxy(ms * 1_000_000) { closed += 1 })
            shadowOf(Looper.getMainLooper()).idle()
        }
        // This frame at 0 ms arrives before begin, while generation is still null.
        frame(0)
        generation = runtime.begin(TiduanJumpRopeRecognitionSensitivity.default)
        (1L..20L).forEach { frame(it * 33) }
        // After cancel the runtime no longer processes frames; the frame at 700 ms tests that.
        runtime.cancel()
        frame(700)

        // All 22 frames are closed, including the throttled and dropped ones.
        assertEquals(22, closed)
        val metrics = analyzer.metrics()
        // The frame after cancel still leaves the analyzer, but the runtime drops it unprocessed.
        assertEquals(11, metrics.deliveredFrameCount)
        // 11 delivered: 10 of the 20 session frames plus the one at 700 ms. The other 10 session
        // frames and the frame at 0 make up the 11 throttled.
        assertEquals(11, metrics.throttledFrameCount)
        // Only the 10 frames delivered during the session reached the counter as poses.
        assertEquals(10, runtime.summary().poseFrameCount)
        assertTrue(updates.isNotEmpty())
        // With no person found, no update ever leaves detection.
        assertTrue(updates.all { !it.output.isPersonDetected && it.output.phase == TiduanJumpRopeCounterPhase.DetectingPerson })
        assertEquals("请全身入镜并站稳", updates.last().output.guideText)

        // Pose samples as the runtime hands them to its counter (same sensitivity, 50 ms apart).
        val counter = TiduanJumpRopeCounter(TiduanJumpRopeRecognitionSensitivity.default.config)
        val outputs = mutableListOf<TiduanJumpRopeCounterOutput>()
        var t = 0.0
        // Each sample is stamped 50 ms after the previous one.
        fun pose(lift: Double = 0.0) { outputs += counter.observe(standing(t, lift)); t += 50.0 }
        while (outputs.lastOrNull()?.phase !is TiduanJumpRopeCounterPhase.Counting) pose()
        // 16 frames, 800 ms, clear calibration before the first jump.
        repeat(16) { pose() }
        // Five jumps of two airborne and four landed frames, 300 ms each.
        repeat(5) { pose(0.05); pose(0.05); repeat(4) { pose() } }
        assertEquals(5, outputs.last().count)

        // The screen turns each output into a feedback event and plays its cues.
        val players = mutableListOf<ShadowMediaPlayer>()
        // Each sound reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        // Records the shadow of every MediaPlayer, in the order the players are created.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> players += shadow }
        val scheduler = TiduanJumpRopeAudioCueScheduler(ApplicationProvider.getApplicationContext())
        scheduler.prepare()
        val coordinator = TiduanJumpRopeFeedbackCoordinator()
        // Maps each counter output to a feedback event. Preparing passes the remaining countdown
        // in seconds as a token. Counting passes the seconds left of 60: after 1500 ms elapsed
        // that is 58.5.
        val cues = outputs.flatMap { output ->
            val phase = when (val p = output.phase) {
                TiduanJumpRopeCounterPhase.DetectingPerson -> TiduanJumpRopeFeedbackEvent.Phase.DetectingPerson
                is TiduanJumpRopeCounterPhase.Preparing -> TiduanJumpRopeFeedbackEvent.Phase.Preparing(TiduanJumpRopeCountdownToken.token(p.remainingMs / 1000.0))
                is TiduanJumpRopeCounterPhase.Counting -> TiduanJumpRopeFeedbackEvent.Phase.Counting(output.isPersonDetected, (60_000.0 - p.elapsedMs) / 1000.0)
            }
            val actions = coordinator.actions(TiduanJumpRopeFeedbackEvent(output.didCountJump, output.didStartCounting, true, 0L, phase))
            scheduler.perform(actions)
            // The cast means every action produced here must be PlayAudio.
            actions.map { (it as TiduanJumpRopeFeedbackAction.PlayAudio).cue }
        }
        val d = TiduanJumpRopeAudioCue.Ding
        // The coordinator plays each narration cue once, at its transition, not on every frame.
        // Then it plays one Ding per counted jump: five.
        assertEquals(listOf(TiduanJumpRopeAudioCue.Stand, TiduanJumpRopeAudioCue.Ready, TiduanJumpRopeAudioCue.Countdown321, TiduanJumpRopeAudioCue.Go, d, d, d, d, d), cues)
        // Go was the last narration: its player is the one left playing.
        val narration = TiduanJumpRopeAudioCue.entries - d
        // One player was created for each cue except Ding.
        assertEquals(narration.size, players.size)
        // Players are matched to cues by position, which assumes they are created in the cue
        // enum's order.
        assertEquals(listOf(TiduanJumpRopeAudioCue.Go), narration.filterIndexed { i, _ -> players[i].state == ShadowMediaPlayer.State.STARTED })
        scheduler.release()
    }

    /** A standing person (y grows upward); lift raises the whole body. */
    private fun standing(t: Double, lift: Double): TiduanPoseSample {
        fun p(dx: Double, y: Double) = TiduanPosePoint(0.9, 0.5 + dx, y + lift)
        return TiduanPoseSample(
            leftAnkle = p(-0.04, 0.10), leftHip = p(-0.04, 0.50), leftKnee = p(-0.04, 0.30), leftShoulder = p(-0.05, 0.75),
            nose = p(0.0, 0.85), rightAnkle = p(0.04, 0.10), rightHip = p(0.04, 0.50), rightKnee = p(0.04, 0.30),
            rightShoulder = p(0.05, 0.75), timestampMs = t,
        )
    }

    /** A camera frame as CameraX hands it to the analyzer: a small YUV image with its timestamp. */
    private fun imageProxy(timestampNs: Long, onClose: () -> Unit): ImageProxy {
        val plane = object : Image.Plane() {
            override fun getRowStride() = 4
            override fun getPixelStride() = 1
            // A 4×4 plane with one byte per pixel needs 16 bytes. A new direct buffer is all
            // zeros, so the image is blank. The same plane serves as Y, U and V.
            override fun getBuffer(): ByteBuffer = ByteBuffer.allocateDirect(16)
        }
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = 4
            override fun getHeight() = 4
            override fun getTimestamp() = timestampNs
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(plane, plane, plane)
            override fun close() = Unit
        }
        // The frame info answers only the timestamp and a rotation of 0.
        val info = proxy<ImageInfo> { name -> if (name == "getTimestamp") timestampNs else if (name == "getRotationDegrees") 0 else null }
        // Proxy also sends hashCode through the handler. Returning null for its int result would
        // throw on unboxing, so it answers 1. Width, height and format answer for the same reason.
        return proxy { name ->
            when (name) {
                "getImageInfo" -> info
                "getImage" -> image
                "getWidth", "getHeight" -> 4
                "getFormat" -> ImageFormat.YUV_420_888
                "close" -> onClose()
                "hashCode" -> 1
                else -> null
            }
        }
    }

    /**
     * Answers by method name only, ignoring arguments.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T
}
