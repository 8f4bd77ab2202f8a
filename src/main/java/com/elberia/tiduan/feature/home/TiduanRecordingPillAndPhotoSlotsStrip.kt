/*
 * Sets up CameraX use cases for the recording screen and draws two small composables: a one-line
 * caption pill and a nine-cell photo slot strip. The binding routine resolves the provider future
 * and builds only the use cases the current mode needs. It then rebinds them to the lifecycle and
 * hands the results back through callbacks and a shared camera state, so callers get the capture
 * objects from onUseCasesBound rather than from a return value. The strip maps each of nine
 * positions to a slot cell and reports taps by index.
 */
package com.elberia.tiduan.feature.home

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.elberia.tiduan.core.design.TiduanSemanticColor
import java.util.concurrent.Executor

/*
 * Binds the preview plus the capture and analysis use cases for the current mode,
 * publishes the bound camera and its zoom ratio, and reports start-up failures.
 */
private fun bindCameraUseCases(
    cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    mainExecutor: Executor,
    lensFacing: Int,
    mode: TiduanRecordMediaMode,
    zoomListener: (Float) -> Unit,
    frameAnalyzer: TiduanJumpRopeFrameAnalyzer?,
    onUseCasesBound: (ImageCapture?, VideoCapture<Recorder>?, Camera?) -> Unit,
    cameraState: MutableState<Camera?>,
    onError: (String) -> Unit
) {
    // Any exception from get(), from building or from binding is caught here, so the failure
    // branch below resets state and callbacks instead of letting the exception propagate.
    runCatching {
        // get() blocks the calling thread until the provider future completes.
        val provider = cameraProviderFuture.get()
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        // Photo mode gets a latency-minimising still capture; every other mode gets null, so no
        // still capture is bound.
        val imageCapture = if (mode == TiduanRecordMediaMode.Photo) {
            ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
        } else {
            null
        }
        val videoCapture = if (mode == TiduanRecordMediaMode.Video) {
            // Requests HD; if the camera cannot provide it, the fallback takes the nearest higher
            // quality, otherwise a lower one.
            val recorder = androidx.camera.video.Recorder.Builder()
                .setQualitySelector(
                    androidx.camera.video.QualitySelector.from(
                        androidx.camera.video.Quality.HD,
                        FallbackStrategy.higherQualityOrLowerThan(androidx.camera.video.Quality.HD)
                    )
                )
                .build()
            VideoCapture.withOutput(recorder)
        } else {
            null
        }
        // Analysis is added only when an analyzer is supplied; with keep-only-latest, newer frames
        // replace older ones while analyze runs on the main executor, so frames are not queued.
        val analysis = frameAnalyzer?.let {
            ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also { useCase ->
                    useCase.setAnalyzer(mainExecutor) { imageProxy ->
                        it.analyze(imageProxy)
                    }
                }
        }
        // Unbinding first means a change of mode or lens replaces the previously bound set rather
        // than adding to it.
        provider.unbindAll()
        val selector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()
        // Preview is always included; for example, Video mode with an analyzer binds three use
        // cases: preview, video capture and analysis.
        val useCases = buildList<UseCase> {
            add(preview)
            if (imageCapture != null) add(imageCapture)
            if (videoCapture != null) add(videoCapture)
            if (analysis != null) add(analysis)
        }.toTypedArray()
        val camera = provider.bindToLifecycle(
            lifecycleOwner,
            selector,
            *useCases
        )
        cameraState.value = camera
        // Reports a ratio of 1 when the zoom state has no value yet.
        camera.cameraInfo.zoomState.value?.let { zoom ->
            zoomListener(zoom.zoomRatio)
        } ?: zoomListener(1f)
        // Runs after cameraState is set, so code reacting to this callback already sees the new
        // camera.
        onUseCasesBound(imageCapture, videoCapture, camera)
    }.onFailure { throwable ->
        cameraState.value = null
        // Clears all three handles so callers drop capture objects from an earlier binding, then
        // reports the exception message or a default text when the message is null.
        onUseCasesBound(null, null, null)
        onError(throwable.message ?: "相机启动失败。")
    }
}

@Composable
fun TiduanRecordingPill(
    text: String
) {
    // Kept to a single ellipsized line on a translucent dark rounded background, so long text
    // cannot grow the pill.
    Text(
        text = text,
        color = TiduanSemanticColor.textInverse,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(TiduanSemanticColor.surfaceDark.copy(alpha = 0.62f))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    )
}

@Composable
fun TiduanPhotoSlotsStrip(
    photoSlots: List<TiduanLocalPhotoDraft?>,
    selectedPhotoSlotIndex: Int,
    onSelectSlot: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .background(TiduanSemanticColor.surfaceCard)
    ) {
        // Divides the width into nine equal cells; for example, 360dp gives 40dp squares, and the
        // row is 4dp taller to hold its top padding.
        val itemSize = maxWidth / 9
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemSize + 4.dp)
                .padding(top = 4.dp)
        ) {
            // Always draws nine cells whatever the list size; positions past the end get a null
            // photo through getOrNull, and an out-of-range selected index highlights no cell.
            for (slotIndex in 0 until 9) {
                TiduanPhotoSlotCell(
                    photo = photoSlots.getOrNull(slotIndex),
                    index = slotIndex,
                    selected = selectedPhotoSlotIndex == slotIndex,
                    onClick = { onSelectSlot(slotIndex) },
                    modifier = Modifier
                        .width(itemSize)
                        .height(itemSize)
                        .padding(2.dp)
                )
            }
        }
    }
}
