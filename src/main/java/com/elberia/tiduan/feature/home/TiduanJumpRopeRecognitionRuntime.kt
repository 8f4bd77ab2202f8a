/*
 * Runs one jump-rope counting session over camera frames. Each frame goes to the pose recognizer,
 * and the resulting sample is fed to the counter; an empty sample is used when no pose comes back
 * or recognition fails. The delivery gate then decides which outputs are posted to updateHandler
 * on the main executor. The session gate issues a generation number from begin, and process must
 * be given that number. Calls to begin, cancel and reset move the gate on, so callbacks from an
 * older session are ignored. lastOutput and lastObservedSampleTimestampMs carry state from frame
 * to frame so gaps can be filled, while metrics gathers timings for performanceMetrics.
 */
package com.elberia.tiduan.feature.home

import android.os.SystemClock

import androidx.camera.core.ImageProxy

import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounter
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterConfig
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterOutput
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterPhase
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopePerformanceMetrics
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSensitivity
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSummary
import com.elberia.tiduan.core.recognition.jumprope.TiduanPoseSample

import java.util.concurrent.Executor

import kotlin.math.max

class TiduanJumpRopeRecognitionRuntime(private val mainExecutor: Executor, private val updateHandler: (TiduanJumpRopeRecognitionUpdate) -> Unit) {
    private var activeSensitivity = TiduanJumpRopeRecognitionSensitivity.default
    private var counter = TiduanJumpRopeCounter(config = activeSensitivity.config)
    private var deliveryGate = TiduanJumpRopeRecognitionUpdateDeliveryGate()
    private val sessionGate = TiduanJumpRopeRecognitionSessionGate()
    /**
     * This value is passed to every metrics accumulator the runtime creates.
     */
    private val slowVisionFrameThresholdMs = 250.0
    private var metrics = TiduanJumpRopeRuntimeMetricsAccumulator(slowVisionFrameThresholdMs = slowVisionFrameThresholdMs)
    private var recognizer = TiduanMlKitJumpRopePoseRecognizer()
    /**
     * While this is true, each frame with a reliable pose re-anchors the counter's preparation
     * countdown to that frame's timestamp before the frame is observed.
     */
    private var isPreparationCountdownHeld = false
    private var sessionStartedAtMs: Long? = null
    private var sessionStartToCountingMs: Double? = null
    private var lastObservedSampleTimestampMs: Double? = null
    private var lastOutput: TiduanJumpRopeCounterOutput? = null
    private val staleFreshnessTimeoutMs = 500.0

    /**
     * The returned generation must be passed to process. This call replaces the counter (using the
     * new sensitivity's config), the delivery gate, the metrics and the recognizer, and it closes
     * the old recognizer first.
     */
    fun begin(sensitivity: TiduanJumpRopeRecognitionSensitivity = TiduanJumpRopeRecognitionSensitivity.default): Int { val generation = sessionGate.begin(); activeSensitivity = sensitivity; counter = TiduanJumpRopeCounter(sensitivity.config); counter.reset(); deliveryGate = TiduanJumpRopeRecognitionUpdateDeliveryGate(); isPreparationCountdownHeld = false; lastObservedSampleTimestampMs = null; lastOutput = null; metrics = TiduanJumpRopeRuntimeMetricsAccumulator(slowVisionFrameThresholdMs = slowVisionFrameThresholdMs); recognizer.close(); recognizer = TiduanMlKitJumpRopePoseRecognizer(); sessionStartedAtMs = SystemClock.elapsedRealtime(); sessionStartToCountingMs = null; return generation }
    /**
     * Moving the gate makes in-flight recognizer callbacks of this session no-ops. The counter is
     * kept, so summary still reflects the cancelled session.
     */
    fun cancel() { sessionGate.cancel(); recognizer.close(); isPreparationCountdownHeld = false; lastObservedSampleTimestampMs = null; lastOutput = null; sessionStartedAtMs = null; sessionStartToCountingMs = null }
    /**
     * After cancel, this builds a fresh counter with the same sensitivity and a new recognizer,
     * but it takes no new generation, so frames are refused until begin is called.
     */
    fun reset() { cancel(); counter = TiduanJumpRopeCounter(activeSensitivity.config); counter.reset(); deliveryGate = TiduanJumpRopeRecognitionUpdateDeliveryGate(); metrics = TiduanJumpRopeRuntimeMetricsAccumulator(slowVisionFrameThresholdMs = slowVisionFrameThresholdMs); recognizer = TiduanMlKitJumpRopePoseRecognizer(); sessionStartedAtMs = null; sessionStartToCountingMs = null }

    fun process(imageProxy: ImageProxy, cameraLensFacing: Int, generation: Int, onComplete: () -> Unit) {
        // A stale generation still releases the frame and runs onComplete, just as the normal
        // completion callback does.
        if (!sessionGate.isActive(generation)) { imageProxy.close(); onComplete(); return }
        val recognitionStartedAtMs = SystemClock.elapsedRealtime()
        val inferenceStartedAtMs = SystemClock.elapsedRealtime()
        recognizer.recognize(imageProxy, cameraLensFacing, { sample ->
            val inferenceElapsedMs = (SystemClock.elapsedRealtime() - inferenceStartedAtMs).toDouble()
            val recognitionElapsedMs = (SystemClock.elapsedRealtime() - recognitionStartedAtMs).toDouble()
            // This check comes after timing so that a result arriving after cancel or a new begin
            // leaves the counter and metrics untouched.
            if (!sessionGate.isActive(generation)) return@recognize
            val processedAtMs = System.currentTimeMillis()
            // A missing pose becomes an empty sample stamped with the frame's own time, so the
            // counter still sees time advance.
            val currentSample = sample ?: TiduanPoseSample.empty(sampleTimestampMs(imageProxy))
            val updates = mutableListOf<TiduanJumpRopeRecognitionUpdate>()
            // The gap filler runs before the real sample is observed, so the counter receives
            // timestamps in increasing order.
            syntheticDroppedPoseUpdateIfNeeded(nextSampleTimestampMs = currentSample.timestampMs, processedAtMs = processedAtMs)?.let(updates::add)
            if (isPreparationCountdownHeld && isReliablePose(currentSample)) counter.reanchorPreparationCountdown(currentSample.timestampMs)
            val output = counter.observe(currentSample)
            // This is recorded only once, on the first output that starts counting. When
            // sessionStartedAtMs is null, as it is after reset, the value becomes 0.0.
            if (output.didStartCounting && sessionStartToCountingMs == null) sessionStartToCountingMs = sessionStartedAtMs?.let { max(0.0, SystemClock.elapsedRealtime() - it.toDouble()) } ?: 0.0
            lastObservedSampleTimestampMs = currentSample.timestampMs
            lastOutput = output
            metrics.recordRecognitionFrame(processingDurationMs = recognitionElapsedMs, sampleTimestampMs = currentSample.timestampMs, visionDurationMs = inferenceElapsedMs)
            // The peeked result only feeds the diagnostics log. The update that is actually
            // delivered is decided by the shouldDeliver call further down.
            val selectedUpdatePlanned = deliveryGate.peekShouldDeliver(output, processedAtMs.toDouble())
            // The logged update count covers any synthetic gap update plus the planned one.
            TiduanJumpRopeAndroidDiagnostics.logRuntimeObservation(cameraLensFacing, currentSample.reliableKeypoints(activeSensitivity.config.minimumKeypointConfidence).size, output, recognitionElapsedMs, currentSample.timestampMs, selectedUpdatePlanned, updates.size + if (selectedUpdatePlanned) 1 else 0, inferenceElapsedMs)
            if (deliveryGate.shouldDeliver(output, processedAtMs.toDouble())) updates += TiduanJumpRopeRecognitionUpdate(output, processedAtMs, currentSample.timestampMs)
            // The generation is checked again when each update is posted. The handler itself runs
            // later on the main executor, with no further check.
            updates.forEach { update -> if (sessionGate.isActive(generation)) mainExecutor.execute { updateHandler(update) } }
        }, { throwable ->
            if (sessionGate.isActive(generation)) {
                val processedAtMs = System.currentTimeMillis()
                val emptySampleTimestampMs = sampleTimestampMs(imageProxy)
                // On failure the frame counts as an empty pose at its own timestamp. No gap fill
                // is done and no metrics are recorded on this path.
                val output = counter.observe(TiduanPoseSample.empty(timestampMs = emptySampleTimestampMs))
                TiduanJumpRopeAndroidDiagnostics.logRuntimeFailure(throwable, output, emptySampleTimestampMs)
                if (deliveryGate.shouldDeliver(output, processedAtMs.toDouble())) mainExecutor.execute { updateHandler(TiduanJumpRopeRecognitionUpdate(output, processedAtMs, emptySampleTimestampMs)) }
            }
        }, { imageProxy.close(); onComplete() })
    }

    // While counting, a gap longer than the freshness timeout is filled with an empty sample at the timeout boundary.
    private fun syntheticDroppedPoseUpdateIfNeeded(nextSampleTimestampMs: Double, processedAtMs: Long): TiduanJumpRopeRecognitionUpdate? {
        // There is nothing to compare against before the first observed sample.
        val previousSampleTimestampMs = lastObservedSampleTimestampMs ?: return null
        // Gaps are filled only when the last output had a detected person and was in the Counting
        // phase.
        if (lastOutput?.isPersonDetected != true || lastOutput?.phase !is TiduanJumpRopeCounterPhase.Counting) return null
        if (nextSampleTimestampMs - previousSampleTimestampMs <= staleFreshnessTimeoutMs) return null
        // For example, if the previous sample was at 1000 ms and the next is at 1700 ms, the 700
        // ms gap exceeds 500, so an empty sample is observed at 1500 ms.
        val syntheticTimestampMs = previousSampleTimestampMs + staleFreshnessTimeoutMs
        val output = counter.observe(TiduanPoseSample.empty(timestampMs = syntheticTimestampMs))
        // This keeps the stored state in step with what the counter last observed.
        lastObservedSampleTimestampMs = syntheticTimestampMs
        lastOutput = output
        // The synthetic output still goes through the delivery gate, so it may yield no update at
        // all.
        return if (deliveryGate.shouldDeliver(output, processedAtMs.toDouble())) TiduanJumpRopeRecognitionUpdate(output, processedAtMs, syntheticTimestampMs) else null
    }

    private fun isReliablePose(sample: TiduanPoseSample): Boolean = sample.reliableKeypoints(activeSensitivity.config.minimumKeypointConfidence).size >= activeSensitivity.config.minimumReliableKeypointCount

    /**
     * A fresh delivery gate is created so that the next output after re-anchoring is judged
     * without earlier delivery history. This call also releases the hold.
     */
    fun reanchorPreparationCountdown(timestampMs: Double) { counter.reanchorPreparationCountdown(timestampMs); deliveryGate = TiduanJumpRopeRecognitionUpdateDeliveryGate(); isPreparationCountdownHeld = false }

    fun setPreparationCountdownHold(isHeld: Boolean) { isPreparationCountdownHeld = isHeld }

    fun recordMainDeliveryLag(update: TiduanJumpRopeRecognitionUpdate, deliveredAtMs: Long = System.currentTimeMillis()) {
        // processedAtMs is wall-clock time, so delivery is measured on the same clock. Negative
        // differences are clamped to 0.
        metrics.recordMainDeliveryLag(deliveryLagMs = max(0.0, deliveredAtMs.toDouble() - update.processedAtMs))
    }

    /**
     * The counter's summary is returned with the runtime's sensitivity name and its
     * start-to-counting time swapped in.
     */
    fun summary(nowMs: Double? = null): TiduanJumpRopeRecognitionSummary = counter.summary(nowMs).copy(
        sensitivity = activeSensitivity.wireName,
        startToCountingMs = sessionStartToCountingMs,
    )

    fun performanceMetrics(
        cameraFrameMetrics: TiduanCameraRecognitionFrameMetrics,
        droppedAudioCueCount: Int,
    ): TiduanJumpRopePerformanceMetrics = metrics.snapshot(
        cameraFrameMetrics = cameraFrameMetrics,
        droppedAudioCueCount = droppedAudioCueCount,
    )

    /**
     * ImageInfo timestamps are in nanoseconds, so 1_500_000_000 becomes 1500.0 ms.
     */
    private fun sampleTimestampMs(imageProxy: ImageProxy): Double = imageProxy.imageInfo.timestamp / 1_000_000.0
}
