/*
 * Compose disposal result that stops the CameraX recording held in the shared state, or does
 * nothing when that state is null.
 */
package com.elberia.tiduan.feature.home

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ActiveRecordingStopEffect(
    private val activeRecordingState: MutableState<Recording?>
) : DisposableEffectResult {
    override fun dispose() {
        activeRecordingState.value?.stop()
    }
}
