/*
 * Holds a single compile-time constant, a minimum frame spacing of 50 ms.
 */
package com.elberia.tiduan.core.recognition.jumprope

object TiduanJumpRopeRecognitionFrameOutputConfig {
    const val minimumFrameIntervalMs: Double = 50.0
}
