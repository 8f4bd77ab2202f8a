/*
 * Holds the pre-start timing constants; the whole prepare phase lasts 1,050 + 3,000 = 4,050 ms.
 */
package com.elberia.tiduan.core.recognition.jumprope

object TiduanJumpRopeAudioTimeline {
    const val readyLeadInMs: Double = 1_050.0
    const val countdownMs: Double = 3_000.0
    const val prepareCountdownMs: Double = readyLeadInMs + countdownMs
}
