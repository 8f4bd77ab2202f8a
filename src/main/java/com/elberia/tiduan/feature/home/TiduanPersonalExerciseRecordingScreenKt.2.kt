package com.elberia.tiduan.feature.home

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.launch
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackCoordinator
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope

// Scaffold content of the recording screen: camera viewfinder, recording controls and the top overlay.
@Composable
private fun TiduanRecordingContent(
    phaseState: MutableState<TiduanRecordingPhase>,
    view: TiduanExerciseProjectView,
    variantView: TiduanExerciseProjectVariantView?,
    photoDrafts: List<TiduanLocalPhotoDraft>,
    videoDraftState: MutableState<TiduanLocalVideoDraft?>,
    pendingCaptureState: MutableState<TiduanPendingCapture?>,
    exitState: MutableState<Boolean>,
    isRecordingState: MutableState<Boolean>,
    saveDialogState: MutableState<Boolean>,
    onClose: () -> Unit,
    statusText: String,
    isJumpRope: Boolean,
    jumpRopeAnalyzer: TiduanJumpRopeFrameAnalyzer,
    overlayState: TiduanJumpRopeOverlayState,
    imageCaptureState: MutableState<ImageCapture?>,
    videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    zoomRatioState: MutableState<Float>,
    messageState: MutableState<String?>,
    selectedIndexState: MutableIntState,
    mediaModeState: MutableState<TiduanRecordMediaMode>,
    maxPhotos: Int,
    galleryLauncher: ManagedActivityResultLauncher<*, *>,
    cameraLauncher: ManagedActivityResultLauncher<*, *>,
    permissionLauncher: ManagedActivityResultLauncher<*, *>,
    torchState: MutableIntState,
    audioLauncher: ManagedActivityResultLauncher<Unit, *>,
    controlItems: List<TiduanProjectControlItem>,
    enabledControls: Set<String>,
    primaryButtonState: TiduanPrimaryRecordingButtonState,
    recordingMode: TiduanRecordingMode,
    uiState: TiduanHomeUiState,
    captionState: MutableState<String>,
    recordingStartedAtState: MutableState<Long>,
    pendingSaveState: MutableState<TiduanPendingSave?>,
    audioCueScheduler: TiduanJumpRopeAudioCueScheduler,
    feedbackCoordinator: TiduanJumpRopeFeedbackCoordinator,
    jumpCountState: MutableState<Int>,
    slowWarningsState: MutableState<List<String>>,
    techniqueCuesState: MutableState<List<String>>,
    lastFeedbackState: MutableState<String?>,
    frameCountState: MutableState<Int>,
    lastJumpAtState: MutableState<Long>,
    activeRecordingState: MutableState<Recording?>,
    durationMsState: MutableState<Long>,
    coroutineScope: CoroutineScope,
    countdownSecondsState: MutableState<Int>,
    recognitionActiveState: MutableState<Boolean>,
    recordingErrorState: MutableState<String?>,
    stopRequestedState: MutableState<Boolean>,
    finalizingState: MutableState<Boolean>,
    context: Context,
    cameraExecutor: Executor,
    photoDraftsState: MutableState<List<TiduanLocalPhotoDraft>>,
    countdownState: MutableState<Boolean>,
    onControlSelected: (String) -> Unit,
    showMediaTabs: Boolean,
    flagState: MutableState<Boolean>,
    maxDurationMs: Long,
    savedRecordState: MutableState<Boolean>,
    contentPadding: PaddingValues,
) {
    // Only the Recording phase draws anything here. The Result phase renders nothing in this slot,
    // so the screen is expected to show results elsewhere.
    when (readRecordingPhase(phaseState)) {
        TiduanRecordingPhase.Recording -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(TiduanSemanticColor.surfaceCard),
                contentAlignment = Alignment.TopStart,
            ) {
                // The viewfinder takes weight 1f, so it gets whatever height is left after the
                // controls area and the optional media tabs are measured.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    val mediaMode = readMediaMode(mediaModeState)
                    val flag = readFlag(flagState)
                    val isCapturing = readIsCapturing(isRecordingState)
                    val durationMs = readDurationMs(durationMsState)
                    val zoomRatio = readZoomRatio(zoomRatioState)
                    val torchMode = readTorchMode(torchState)
                    val viewfinderPhotoDrafts = readPhotoDrafts(photoDraftsState)
                    val selectedIndex = readSelectedIndex(selectedIndexState)
                    // When the camera binds, its capture use cases are stored so later capture
                    // actions can use them. The zoom state is seeded from the camera's current
                    // zoom, or 1f if the camera or its zoom state is null. The torch toggle writes
                    // 0 when the mode is 1 and 1 for any other value, so an unexpected value comes
                    // back to "on" on the first tap.
                    TiduanRecordingViewfinder(
                        mediaMode = mediaMode,
                        hasFlag = flag,
                        isRecording = isCapturing,
                        recordingDurationMs = durationMs,
                        statusText = statusText,
                        zoomRatio = zoomRatio,
                        torchMode = torchMode,
                        sport = view,
                        analyzer = if (isJumpRope) jumpRopeAnalyzer else null,
                        overlayState = overlayState,
                        photoDrafts = viewfinderPhotoDrafts,
                        selectedIndex = selectedIndex,
                        modifier = Modifier.weight(1f),
                        onCameraBound = { imageCapture, videoCaptureInstance, camera ->
                            writeImageCapture(imageCaptureState, imageCapture)
                            writeVideoCapture(videoCaptureState, videoCaptureInstance)
                            writeZoomRatio(
                                zoomRatioState,
                                camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 1f,
                            )
                        },
                        onZoomChanged = { ratio -> writeZoomRatio(zoomRatioState, ratio) },
                        onMessage = { message -> writeMessage(messageState, message) },
                        onIndexChanged = { index -> writeSelectedIndex(selectedIndexState, index) },
                        onRecordAction = {
                            handleRecordAction(
                                isJumpRope = isJumpRope,
                                permissionLauncher = permissionLauncher,
                                mediaModeState = mediaModeState,
                                maxPhotos = maxPhotos,
                                galleryLauncher = galleryLauncher,
                                cameraLauncher = cameraLauncher,
                                messageState = messageState,
                            )
                        },
                        onToggleTorch = { writeTorchMode(torchState, if (readTorchMode(torchState) == 1) 0 else 1) },
                        onToggleAudio = audioLauncher::launch,
                    )
                    // State is read again here rather than reusing the viewfinder's values, so the
                    // controls see writes made by the viewfinder callbacks in the same
                    // recomposition.
                    val controlsMediaMode = readMediaMode(mediaModeState)
                    // getOrNull makes an out-of-range or negative selected index count as "no
                    // photo selected" instead of throwing. For example, with 2 drafts, index 2
                    // gives false.
                    val hasSelectedPhoto = readPhotoDrafts(photoDraftsState)
                        .getOrNull(readSelectedIndex(selectedIndexState)) != null
                    val hasVideoDraft = readVideoDraft(videoDraftState) != null
                    val isCapturingState = readIsCapturing(isRecordingState)
                    // Decides whether there is something the controls should treat as unsaved
                    // media, and the rule depends on mode.
                    val hasMediaDraft =
                        if (readMediaMode(mediaModeState) == TiduanRecordMediaMode.Photo) {
                            // In Photo mode, any draft in the photoDrafts parameter counts,
                            // whether or not one is selected.
                            photoDrafts.isNotEmpty()
                        } else if (!isJumpRope) {
                            // For non-jump-rope video, only an active capture counts. A finished
                            // video draft alone does not.
                            readIsCapturing(isRecordingState)
                        } else {
                            // Jump rope video also counts a pending save or a finished video
                            // draft. Media stays "present" between stopping and saving.
                            readPendingSave(pendingSaveState) != null ||
                                readIsCapturing(isRecordingState) ||
                                readVideoDraft(videoDraftState) != null
                        }
                    // The primary recording button is only passed in Video mode, so Photo mode
                    // falls back to the controls area's own button. Switching media mode is
                    // blocked while capturing and, for jump rope, while a save is pending. Voice
                    // control is only interactive for jump rope in Video mode while the recording
                    // mode is Idle.
                    TiduanRecordingControlsArea(
                        mediaMode = controlsMediaMode,
                        hasPhotoDraft = hasSelectedPhoto,
                        hasVideoDraft = hasVideoDraft,
                        isRecording = isCapturingState,
                        hasMediaDraft = hasMediaDraft,
                        controlItems = controlItems,
                        enabledControls = enabledControls,
                        caption = readCaption(captionState),
                        timerSelection = null,
                        showEffectControls = false,
                        primaryButtonState = if (readMediaMode(mediaModeState) == TiduanRecordMediaMode.Video) {
                            primaryButtonState
                        } else {
                            null
                        },
                        canSwitchMediaMode = !readIsCapturing(isRecordingState) && (!isJumpRope || readPendingSave(pendingSaveState) == null),
                        isVoiceControlInteractive = isJumpRope &&
                            readMediaMode(mediaModeState) == TiduanRecordMediaMode.Video &&
                            recordingMode == TiduanRecordingMode.Idle,
                        recognitionSensitivity = uiState.jumpRopeRecognitionSensitivity,
                        onCaptionChanged = { value -> writeCaption(captionState, value) },
                        onToggleTimer = { writeCountdownEnabled(countdownState, true) },
                        onCaptureAction = {
                            handleCaptureAction(
                                isJumpRope = isJumpRope,
                                view = view,
                                variantView = variantView,
                                mediaModeState = mediaModeState,
                                recordingStartedAtState = recordingStartedAtState,
                                pendingSaveState = pendingSaveState,
                                audioCueScheduler = audioCueScheduler,
                                feedbackCoordinator = feedbackCoordinator,
                                uiState = uiState,
                                flagState = flagState,
                                audioLauncher = audioLauncher,
                                videoCaptureState = videoCaptureState,
                                messageState = messageState,
                                torchState = torchState,
                                videoDraftState = videoDraftState,
                                pendingCaptureState = pendingCaptureState,
                                jumpCountState = jumpCountState,
                                slowWarningsState = slowWarningsState,
                                techniqueCuesState = techniqueCuesState,
                                lastFeedbackState = lastFeedbackState,
                                frameCountState = frameCountState,
                                lastJumpAtState = lastJumpAtState,
                                maxDurationMs = maxDurationMs,
                                coroutineScope = coroutineScope,
                                activeRecordingState = activeRecordingState,
                                durationMsState = durationMsState,
                                countdownSecondsState = countdownSecondsState,
                                recognitionActiveState = recognitionActiveState,
                                recordingErrorState = recordingErrorState,
                                isRecordingState = isRecordingState,
                                stopRequestedState = stopRequestedState,
                                finalizingState = finalizingState,
                                cameraExecutor = cameraExecutor,
                                imageCaptureState = imageCaptureState,
                                context = context,
                                selectedIndexState = selectedIndexState,
                                photoDraftsState = photoDraftsState,
                                savedRecordState = savedRecordState,
                                phaseState = phaseState,
                            )
                        },
                        onFinish = { writePhase(phaseState, TiduanRecordingPhase.Result) },
                        onControlSelected = onControlSelected,
                    )
                    // Tabs are disabled during capture or while a save is pending. onSelected
                    // repeats the same check because the enabled value is fixed at composition,
                    // and the state may change before the tap is delivered.
                    if (showMediaTabs) {
                        TiduanRecordingMediaModeTabs(
                            selected = readMediaMode(mediaModeState),
                            enabled = !readIsCapturing(isRecordingState) &&
                                readPendingSave(pendingSaveState) == null,
                            onSelected = { selectedMode ->
                                if (!readIsCapturing(isRecordingState) && readPendingSave(pendingSaveState) == null) {
                                    writeMediaMode(mediaModeState, selectedMode)
                                }
                            },
                        )
                    }
                }
                // The overlay is the Box's last child, so it is drawn above the viewfinder and
                // controls. The subtitle uses the variant name when there is one, otherwise a
                // caption for the project's record media type. Closing goes through
                // closeTopOverlay with the draft, capture, recording and dialog states, not
                // straight to onClose.
                TiduanRecordingTopOverlay(
                    title = view.name,
                    subtitle = variantView?.name ?: tiduanRecordMediaCaption(view.recordMediaType),
                    onClose = {
                        closeTopOverlay(
                            photoDrafts = photoDrafts,
                            onClose = onClose,
                            videoDraftState = videoDraftState,
                            pendingCaptureState = pendingCaptureState,
                            exitState = exitState,
                            isRecordingState = isRecordingState,
                            saveDialogState = saveDialogState,
                        )
                    },
                )
            }
        }

        // Nothing is drawn for Result. onFinish switches to this phase, so this composable leaves
        // its recording UI at that point.
        TiduanRecordingPhase.Result -> Unit
    }
}
