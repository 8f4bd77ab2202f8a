/*
 * Releases the camera when a Compose DisposableEffect ends. Dispose clears the shared camera
 * state, reports all capture use cases as gone through the callback, and unbinds every use case
 * from the provider only if its future has already finished.
 */
package com.elberia.tiduan.feature.home

import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.google.common.util.concurrent.ListenableFuture

class TiduanCameraDisposable(
    private val onCameraReady: (ImageCapture?, VideoCapture<Recorder>?, Camera?) -> Unit,
    private val scope: DisposableEffectScope,
    private val boundCameraDelegate: MutableState<Camera?>,
    private val cameraProviderFuture: ListenableFuture<*>
) : DisposableEffectResult {
    override fun dispose() {
        boundCameraDelegate.value = null
        // Passing three nulls tells the caller that no image capture, video capture or camera is
        // available anymore.
        onCameraReady(null, null, null)
        // runCatching keeps dispose from throwing if get() fails or the result is not a
        // ProcessCameraProvider.
        runCatching {
            // A future that is still pending is left alone, so get() never blocks here.
            if (cameraProviderFuture.isDone) {
                (cameraProviderFuture.get() as ProcessCameraProvider).unbindAll()
            }
        }
    }
}
