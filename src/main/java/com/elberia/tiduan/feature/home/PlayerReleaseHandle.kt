/*
 * Wraps an ExoPlayer as a Compose disposable-effect result, so disposing the effect releases the
 * player.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerReleaseHandle(
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
