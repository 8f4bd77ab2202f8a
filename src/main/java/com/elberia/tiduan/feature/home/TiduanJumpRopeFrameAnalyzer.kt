/*
 * Gates CameraX frames before they reach the jump rope recognition runtime, and keeps frame
 * statistics. Every frame counts as output, and its gap from the last output frame is tracked. A
 * frame is closed and counted as throttled if no generation is active, if another frame is still
 * being processed, or if it comes too soon after the last delivered one. The rest go to the
 * runtime, whose completion callback reopens the gate. metrics() takes a snapshot of the counters.
 */
package com.elberia.tiduan.feature.home

import androidx.camera.core.ImageProxy
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionFrameOutputConfig
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class TiduanJumpRopeFrameAnalyzer(
    private val cameraLensFacing: () -> Int,
    private val runtime: TiduanJumpRopeRecognitionRuntime,
    private val generation: () -> Int?
) {
    private val isProcessingFrame = AtomicBoolean(false)
    private var lastDeliveredFrameTimestampMs: Double? = null
    private var deliveredFrameCount = 0
    private var outputFrameCount = 0
    private var throttledFrameCount = 0
    private var maxDeliveredFrameGapMs = 0.0
    private var lastOutputFrameTimestampMs: Double? = null
    private var maxOutputFrameGapMs = 0.0

    fun analyze(imageProxy: ImageProxy) {
        outputFrameCount += 1
        // Converts nanoseconds to milliseconds, so 1_500_000_000 becomes 1500.0.
        val outputTimestampMs = imageProxy.imageInfo.timestamp / 1_000_000.0
        lastOutputFrameTimestampMs?.let { last ->
            maxOutputFrameGapMs = max(maxOutputFrameGapMs, outputTimestampMs - last)
        }
        lastOutputFrameTimestampMs = outputTimestampMs
        val recognitionGeneration = generation()
        // compareAndSet claims the gate, so only one frame is in the runtime at a time.
        if (recognitionGeneration == null || !isProcessingFrame.compareAndSet(false, true)) {
            throttledFrameCount += 1
            imageProxy.close()
            return
        }
        val timestampMs = outputTimestampMs
        val last = lastDeliveredFrameTimestampMs
        // Frames closer than 50 ms to the last delivered one are skipped.
        if (last != null && timestampMs - last < TiduanJumpRopeRecognitionFrameOutputConfig.minimumFrameIntervalMs) {
            throttledFrameCount += 1
            // The gate must reopen here, because this frame never reaches the runtime's callback.
            isProcessingFrame.set(false)
            imageProxy.close()
            return
        }
        // Throttled frames do not move this timestamp, so the interval is always measured from the
        // last delivered frame.
        lastDeliveredFrameTimestampMs = timestampMs
        deliveredFrameCount += 1
        last?.let { previous ->
            maxDeliveredFrameGapMs = max(maxDeliveredFrameGapMs, timestampMs - previous)
        }
        // The runtime takes the image from here. Until it calls back, every new frame is
        // throttled.
        runtime.process(imageProxy, cameraLensFacing(), recognitionGeneration) {
            isProcessingFrame.set(false)
        }
    }

    fun metrics(): TiduanCameraRecognitionFrameMetrics =
        TiduanCameraRecognitionFrameMetrics(
            deliveredFrameCount = deliveredFrameCount,
            maxDeliveredFrameGapMs = maxDeliveredFrameGapMs,
            maxOutputFrameGapMs = maxOutputFrameGapMs,
            outputFrameCount = outputFrameCount,
            throttledFrameCount = throttledFrameCount
        )
}
