/*
 * Lists the seven audio cues used by the jump-rope flow.
 */
package com.elberia.tiduan.core.recognition.jumprope

enum class TiduanJumpRopeAudioCue {
    Back,
    Countdown321,
    Ding,
    FinalTen,
    Go,
    Ready,
    Stand
}
