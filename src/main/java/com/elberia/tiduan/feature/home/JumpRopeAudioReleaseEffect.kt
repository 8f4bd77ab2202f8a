/*
 * Compose disposal result that releases the jump-rope audio cue scheduler when its effect is
 * disposed.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.runtime.DisposableEffectResult

private class JumpRopeAudioReleaseEffect(
    private val jumpRopeAudioScheduler: TiduanJumpRopeAudioCueScheduler
) : DisposableEffectResult {
    override fun dispose() {
        jumpRopeAudioScheduler.release()
    }
}
