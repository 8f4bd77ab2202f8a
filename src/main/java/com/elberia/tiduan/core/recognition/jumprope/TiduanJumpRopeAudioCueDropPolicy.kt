/*
 * Decides whether a queued cue is too stale to play, by comparing how long it waited against that
 * cue's expiration.
 */
package com.elberia.tiduan.core.recognition.jumprope

object TiduanJumpRopeAudioCueDropPolicy {
    fun expirationMs(cue: TiduanJumpRopeAudioCue): Double = when (cue) {
        TiduanJumpRopeAudioCue.Ding -> 100.0
        else -> Double.POSITIVE_INFINITY
    }

    fun shouldDrop(
        cue: TiduanJumpRopeAudioCue,
        queuedAtMs: Long,
        nowMs: Long,
    ): Boolean {
        // Ding expires after 100 ms, so a 101 ms wait drops it but exactly 100 ms does not; other
        // cues never drop, since infinity exceeds any wait.
        return (nowMs - queuedAtMs) > expirationMs(cue)
    }
}
