/*
 * Compose disposal result that cancels the jump-rope recognition runtime when its effect is
 * disposed.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.runtime.DisposableEffectResult

private class JumpRopeRuntimeCancelEffect(
    private val jumpRopeRuntime: TiduanJumpRopeRecognitionRuntime
) : DisposableEffectResult {
    override fun dispose() {
        jumpRopeRuntime.cancel()
    }
}
