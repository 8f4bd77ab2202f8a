/*
 * Renders the recording viewfinder as a stateless layer stack: a camera preview, or a permission
 * placeholder when access is missing, then an optional jump-rope recognition overlay, then bottom
 * controls. All state arrives as parameters and every user action leaves through a callback, so
 * the caller owns the permission flag, recording clock, zoom, lens and photo slots. The camera
 * callbacks are handed straight to the preview, and the control enablement is derived here from
 * the recording flag and overlay presence.
 */
package com.elberia.tiduan.feature.home

import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanPalette
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView

// Camera preview or permission prompt, with the jump-rope overlay, bottom controls and
// photo slots laid over it.
@Composable
fun TiduanRecordingViewfinder(
    evidenceMode: TiduanRecordMediaMode,
    hasCameraPermission: Boolean,
    isRecordingVideo: Boolean,
    recordingElapsedMs: Long,
    timerText: String? = if (isRecordingVideo) tiduanRecordingElapsedText(recordingElapsedMs) else null,
    currentZoomRatio: Float,
    cameraLensFacing: Int,
    project: TiduanExerciseProjectView,
    jumpRopeAnalyzer: TiduanJumpRopeFrameAnalyzer? = null,
    jumpRopeOverlay: TiduanJumpRopeOverlayState? = null,
    photoSlots: List<TiduanLocalPhotoDraft?> = emptyList(),
    selectedPhotoSlotIndex: Int = 0,
    modifier: Modifier = Modifier,
    onCameraReady: (ImageCapture?, VideoCapture<Recorder>?, Camera?) -> Unit,
    onZoomRatioChanged: (Float) -> Unit,
    onCameraError: (String) -> Unit,
    onSelectPhotoSlot: (Int) -> Unit = {},
    onPickFromAlbum: () -> Unit,
    onFlipCamera: () -> Unit,
    onRequestPermission: () -> Unit,
) {
    // The caller's modifier comes first so it can set height and outer placement. Box draws its
    // children in declaration order, so the preview or placeholder sits at the bottom, the overlay
    // above it and the controls on top.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(TiduanSemanticColor.surfaceDark),
        contentAlignment = Alignment.Center,
    ) {
        if (hasCameraPermission) {
            // The analyzer and the ready, zoom and error callbacks are passed through unchanged,
            // so camera objects and failures reach the caller only through this preview.
            TiduanCameraPreview(
                evidenceMode = evidenceMode,
                cameraLensFacing = cameraLensFacing,
                jumpRopeAnalyzer = jumpRopeAnalyzer,
                modifier = Modifier.fillMaxSize(),
                onCameraReady = onCameraReady,
                onZoomRatioChanged = onZoomRatioChanged,
                onCameraError = onCameraError,
            )
        } else {
            // The placeholder fills the same area the preview would take, so the overlay and
            // controls keep their positions whether or not permission is granted.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                TiduanSemanticColor.surfaceDark,
                                TiduanPalette.black.copy(alpha = 0.88f),
                                TiduanSemanticColor.surfaceDark,
                            ),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = if (evidenceMode == TiduanRecordMediaMode.Video) {
                            Icons.Outlined.Videocam
                        } else {
                            Icons.Outlined.PhotoCamera
                        },
                        contentDescription = null,
                        modifier = Modifier.size(46.dp),
                        tint = TiduanPalette.brandGreen,
                    )
                    Text(
                        text = "需要相机权限",
                        color = TiduanSemanticColor.textInverse.copy(alpha = 0.82f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The button only invokes onRequestPermission. The preview replaces this
                    // prompt only once the caller passes hasCameraPermission as true.
                    TextButton(onClick = onRequestPermission) { Text("授权相机") }
                }
            }
        }

        // The overlay is drawn only when state is supplied, and that same null check decides
        // whether the bottom controls are enabled. matchParentSize makes it cover the whole
        // viewfinder without affecting how the Box is measured.
        if (jumpRopeOverlay != null) {
            TiduanJumpRopeRecognitionOverlay(
                state = jumpRopeOverlay,
                modifier = Modifier.matchParentSize(),
            )
        }

        // The column is pinned to the bottom edge, and its children stack with the controls above
        // the optional photo strip.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Keep the bottom controls disabled while video is recording or the jump-rope overlay is
            // showing. With the default, timerText is null unless a video is being recorded.
            TiduanRecordingCameraBottomControls(
                currentZoomRatio = currentZoomRatio,
                timerText = timerText,
                controlsEnabled = !isRecordingVideo && jumpRopeOverlay == null,
                onPickFromAlbum = onPickFromAlbum,
                onFlipCamera = onFlipCamera,
                modifier = Modifier.fillMaxWidth(),
            )
            // The photo strip appears only in Photo mode. The selected index is forwarded without
            // bounds checking against photoSlots, and with the defaults an empty list is shown
            // with index 0.
            if (evidenceMode == TiduanRecordMediaMode.Photo) {
                TiduanPhotoSlotsStrip(
                    photoSlots = photoSlots,
                    selectedPhotoSlotIndex = selectedPhotoSlotIndex,
                    onSelectSlot = onSelectPhotoSlot,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
