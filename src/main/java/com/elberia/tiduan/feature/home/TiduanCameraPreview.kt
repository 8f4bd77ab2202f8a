/*
 * Shows a live CameraX preview in Compose, binds camera use cases that depend on the record mode,
 * and draws a recording timer badge. The preview composable creates one PreviewView and asks for
 * the camera provider inside a DisposableEffect. When the provider is ready, a listener on the
 * main executor binds the use cases and stores the camera in a shared MutableState. The pinch
 * gesture reads that state to change zoom. The bound use cases, zoom ratio and errors go back to
 * the caller through callbacks, and the whole binding runs again whenever an effect key changes.
 */
package com.elberia.tiduan.feature.home

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.QualitySelector
import androidx.camera.video.Quality
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import com.elberia.tiduan.core.design.TiduanComponentToken
import kotlin.ranges.coerceIn

/**
 * Centers the timer text in a rounded pill whose height and width come from fixed tokens. Limiting
 * the text to one line stops a long string from wrapping inside the badge.
 */
@Composable
internal fun TiduanRecordingTimerBadge(
    text: String,
) {
    Box(
        modifier = Modifier
            .height(TiduanComponentToken.RecordingTimer.height)
            .width(TiduanComponentToken.RecordingTimer.minimumWidth)
            .clip(RoundedCornerShape(TiduanComponentToken.RecordingTimer.cornerRadius))
            .background(TiduanComponentToken.RecordingTimer.background)
            .padding(horizontal = TiduanComponentToken.RecordingTimer.horizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = TiduanComponentToken.RecordingTimer.foreground,
            maxLines = 1,
        )
    }
}

/**
 * The capture use case that the current mode does not use reaches onCameraReady as null. Callers
 * must check which one they got before starting a photo or a recording.
 */
@Composable
internal fun TiduanCameraPreview(
    evidenceMode: TiduanRecordMediaMode,
    cameraLensFacing: Int,
    jumpRopeAnalyzer: TiduanJumpRopeFrameAnalyzer? = null,
    modifier: Modifier = Modifier,
    onCameraReady: (ImageCapture?, VideoCapture<Recorder>?, Camera?) -> Unit,
    onZoomRatioChanged: (Float) -> Unit,
    onCameraError: (String) -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The view is remembered so the same surface survives recomposition, and the AndroidView
    // factory returns this one instance instead of building a new view.
    val view = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // This state is the only link between binding and gestures. Binding writes the camera here,
    // and the gesture modifier reads it.
    val boundCamera = remember { mutableStateOf<Camera?>(null) }
    val camera by boundCamera
    // Pinch zoom scales the current zoom ratio within the camera's supported range.
    val gestureModifier = modifier.pointerInput(camera) {
        detectTransformGestures { _, _, zoom, _ ->
            val currentCamera = camera ?: return@detectTransformGestures
            // A pinch before the camera has published a zoom state is ignored.
            val zoomState = currentCamera.cameraInfo.zoomState.value ?: return@detectTransformGestures
            // For example, a ratio of 2.0 pinched by a factor of 1.5 gives 3.0, which becomes 2.5
            // if the supported range is 1.0 to 2.5.
            val nextRatio = (zoomState.zoomRatio * zoom)
                .coerceIn(zoomState.minZoomRatio, zoomState.maxZoomRatio)
            currentCamera.cameraControl.setZoomRatio(nextRatio)
            // The caller receives the clamped ratio, not the raw product.
            onZoomRatioChanged(nextRatio)
        }
    }

    AndroidView(factory = { view }, modifier = gestureModifier)
    // A change to any key disposes the previous effect and binds again, for example after
    // switching between Photo and Video or changing lens.
    DisposableEffect(context, owner, view, evidenceMode, cameraLensFacing, jumpRopeAnalyzer) {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        val executor = ContextCompat.getMainExecutor(context)
        // The listener runs on the main executor only after the future completes, so the get()
        // inside the binding returns a result without blocking.
        val listener = Runnable {
            bindCameraOnProviderReady(
                scope = this,
                providerFuture = providerFuture,
                mode = evidenceMode,
                jumpRopeAnalyzer = jumpRopeAnalyzer,
                cameraLensFacing = cameraLensFacing,
                owner = owner,
                onZoomRatioChanged = onZoomRatioChanged,
                onCameraReady = onCameraReady,
                view = view,
                executor = executor,
                boundCamera = boundCamera,
                onCameraError = onCameraError,
            )
        }
        providerFuture.addListener(listener, executor)
        // The returned disposable receives the same callback, effect scope, camera state and
        // provider future that the binding uses.
        TiduanCameraDisposable(
            onCameraReady = onCameraReady,
            scope = this,
            boundCameraDelegate = boundCamera,
            cameraProviderFuture = providerFuture,
        )
    }
}

/**
 * Binds the preview and the use case of the evidence mode (photo capture or video capture, plus
 * the frame analysis when a jump-rope analyzer is given) to the chosen lens (0 front, 1 back),
 * then reports them with the bound camera. The use case of the other mode is reported as null.
 */
private fun bindCameraOnProviderReady(
    scope: DisposableEffectScope,
    providerFuture: ListenableFuture<ProcessCameraProvider>,
    mode: TiduanRecordMediaMode,
    jumpRopeAnalyzer: TiduanJumpRopeFrameAnalyzer?,
    cameraLensFacing: Int,
    owner: LifecycleOwner,
    onZoomRatioChanged: (Float) -> Unit,
    onCameraReady: (ImageCapture?, VideoCapture<Recorder>?, Camera?) -> Unit,
    view: PreviewView,
    executor: Executor,
    boundCamera: MutableState<Camera?>,
    onCameraError: (String) -> Unit,
) {
    // runCatching catches every exception from get, building or binding and passes it to
    // onCameraError instead of letting it crash the composition. A fixed message is used when the
    // exception has no message.
    runCatching {
        val provider = providerFuture.get()
        val preview = Preview.Builder().build().also { it.surfaceProvider = view.surfaceProvider }
        val imageCapture = if (mode == TiduanRecordMediaMode.Photo) ImageCapture.Builder().build() else null
        val videoCapture = if (mode == TiduanRecordMediaMode.Video) {
            VideoCapture.withOutput(Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.HD)).build())
        } else {
            null
        }
        // With STRATEGY_KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are
        // dropped except the newest one. The analyzer runs on the same main executor.
        val analysis = jumpRopeAnalyzer?.let { analyzer ->
            ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also { it.setAnalyzer(executor, analyzer::analyze) }
        }
        val selector = CameraSelector.Builder().requireLensFacing(cameraLensFacing).build()
        // Unbinding everything first clears the use cases from an earlier run, so only this mode's
        // set stays attached to the owner.
        provider.unbindAll()
        // listOfNotNull drops the null capture and analysis entries. Photo mode binds preview and
        // ImageCapture, and Video mode binds preview and VideoCapture, each plus analysis when an
        // analyzer is given.
        val camera = provider.bindToLifecycle(owner, selector, *listOfNotNull<UseCase>(preview, imageCapture, videoCapture, analysis).toTypedArray())
        boundCamera.value = camera
        // If the zoom state has not been published yet, 1f is reported as the starting ratio.
        onZoomRatioChanged(camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f)
        onCameraReady(imageCapture, videoCapture, camera)
    }.onFailure { error ->
        onCameraError(error.message ?: "相机启动失败，请重试。")
    }
}
