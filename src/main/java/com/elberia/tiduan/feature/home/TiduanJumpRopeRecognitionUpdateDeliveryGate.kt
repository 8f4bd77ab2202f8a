/*
 * Throttles jump-rope counter outputs to at most one per minimum interval, 100 ms by default.
 * Jump, start-counting and start-preparing outputs always pass. peekShouldDeliver answers without
 * changing state. shouldDeliver gives the same answer and, on true, stores processedAtMs as the
 * new reference.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterOutput

internal class TiduanJumpRopeRecognitionUpdateDeliveryGate(
    private val minimumIntervalMs: Double = 100.0
) {
    /**
     * Null until the first delivery, so the first output always passes.
     */
    private var lastDeliveredAtMs: Double? = null

    fun peekShouldDeliver(
        output: TiduanJumpRopeCounterOutput,
        processedAtMs: Double
    ): Boolean {
        if (output.isImmediate) return true
        val lastDeliveredAtMs = lastDeliveredAtMs ?: return true
        return processedAtMs - lastDeliveredAtMs >= minimumIntervalMs
    }

    fun shouldDeliver(
        output: TiduanJumpRopeCounterOutput,
        processedAtMs: Double
    ): Boolean {
        if (output.isImmediate) {
            lastDeliveredAtMs = processedAtMs
            return true
        }

        val lastDeliveredAtMs = lastDeliveredAtMs
        if (lastDeliveredAtMs == null) {
            this.lastDeliveredAtMs = processedAtMs
            return true
        }

        // With the last delivery at 1000, 1080 is held, while 1100 passes because a gap equal to
        // the interval is enough.
        if (processedAtMs - lastDeliveredAtMs < minimumIntervalMs) return false
        this.lastDeliveredAtMs = processedAtMs
        return true
    }

    // Jump, start-counting and start-preparing events bypass the throttle.
    private val TiduanJumpRopeCounterOutput.isImmediate: Boolean
        get() = didCountJump || didStartCounting || didStartPreparing
}
