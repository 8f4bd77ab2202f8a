/*
 * Drives a camera-based exercise recording screen: photo slots, CameraX photo and video capture, a
 * jump-rope recognition session, and the record, back, pick, confirm and submission handlers
 * around them. Every piece of screen state lives in Compose state holders that the caller owns and
 * passes in, so these functions keep no state of their own and talk to each other only through
 * those holders. A jump-rope session runs in this order: startJumpRopeRecognition opens a
 * recognition generation, handleJumpRopeRecognitionUpdate starts the video near the end of
 * Preparing and detects the stop point, finishJumpRopeRecognition stores the result and stops the
 * video after a tail delay, and the Finalize callback in startVideoRecording builds the video
 * draft and switches to the Result phase.
 */
package com.elberia.tiduan.feature.home

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCountBurnInEvent
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterOutput
import java.io.File
import java.util.concurrent.Executor
import android.os.SystemClock
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.VideoRecordEvent
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackCoordinator
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackEvent
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCountdownToken
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterPhase
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeRecognizedScore
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeTargetCount
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlin.collections.lastOrNull
import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast
import com.elberia.tiduan.core.cache.TiduanLocalRecordingStore
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeCountBurnInEvents
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeTargetProgress
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeVariantDurationMs
import com.elberia.tiduan.feature.profile.TiduanExerciseRecordCreateResultSubmission

/**
 * Each read and set helper below touches the value of exactly one Compose state holder and nothing
 * else. A read made during composition subscribes that composition to later writes, and a write
 * schedules recomposition of those readers.
 */
internal fun readRecordingPhase(state: MutableState<TiduanRecordingPhase>): TiduanRecordingPhase = state.value

internal fun readMediaMode(state: MutableState<TiduanRecordMediaMode>): TiduanRecordMediaMode = state.value

private fun readStatusText(state: MutableState<String>): String = state.value

/**
 * MutableIntState is read through intValue, which returns a primitive Int without boxing.
 */
internal fun readSelectedSlotIndex(state: MutableIntState): Int = state.intValue

private fun readTitle(state: MutableState<String>): String = state.value

private fun readSubtitle(state: MutableState<String>): String = state.value

/**
 * A null entry marks an empty photo slot, and the position in the list is the slot number that the
 * selected-slot index refers to.
 */
internal fun readPhotoSlots(state: MutableState<List<TiduanLocalPhotoDraft?>>): List<TiduanLocalPhotoDraft?> = state.value

/**
 * The whole list is replaced. Callers build a new copy with toMutableList before writing, so
 * observers see a changed value instead of an in-place edit.
 */
private fun setPhotoSlots(state: MutableState<List<TiduanLocalPhotoDraft?>>, value: List<TiduanLocalPhotoDraft?>) {
    state.value = value
}

internal fun setSelectedSlotIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun readVideoDraft(state: MutableState<TiduanLocalVideoDraft?>): TiduanLocalVideoDraft? = state.value

internal fun readElapsedMillis(state: MutableState<Long>): Long = state.value

private fun setElapsedMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readStartMillis(state: MutableState<Long>): Long = state.value

private fun setStartMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readVideoPath(state: MutableState<String>): String = state.value

private fun readImageCapture(state: MutableState<ImageCapture?>): ImageCapture? = state.value

private fun readVideoCapture(state: MutableState<VideoCapture<Recorder>?>): VideoCapture<Recorder>? = state.value

private fun readSlotCount(state: MutableIntState): Int = state.intValue

internal fun readProgress(state: MutableState<Float>): Float = state.value

internal fun setProgress(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Null when no CameraX recording handle is held. Several handlers check it, together with the
 * active flag, before starting a recording, so that a second recording is not opened.
 */
internal fun readActiveRecording(state: MutableState<Recording?>): Recording? = state.value

private fun readTimestamp(state: MutableState<Long?>): Long? = state.value

internal fun readLabel(state: MutableState<String>): String = state.value

private fun readCameraReady(state: MutableState<Boolean>): Boolean = state.value

private fun setCameraReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPermissionsGranted(state: MutableState<Boolean>): Boolean = state.value

private fun setPermissionsGranted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readRecordingActive(state: MutableState<Boolean>): Boolean = state.value

private fun setRecordingActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPaused(state: MutableState<Boolean>): Boolean = state.value

private fun setPaused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStartedAt(state: MutableState<Long?>): Long? = state.value

private fun readDurationMillis(state: MutableState<Long>): Long = state.value

private fun setDurationMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readMediaError(state: MutableState<String?>): String? = state.value

internal fun setMediaError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readSubmitting(state: MutableState<Boolean>): Boolean = state.value

internal fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSubmissionProgress(state: MutableState<TiduanRecordSubmissionProgress?>): TiduanRecordSubmissionProgress? = state.value

private fun readShowDialog(state: MutableState<Boolean>): Boolean = state.value

private fun setShowDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readConfirmVisible(state: MutableState<Boolean>): Boolean = state.value

/**
 * onStopRecording raises its stop-requested flag through this setter.
 */
internal fun setConfirmVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * handleJumpRopeRecognitionUpdate reads the recognition generation through this helper; a null
 * value means no recognition session is running.
 */
internal fun readJumpCount(state: MutableState<Int?>): Int? = state.value

private fun readCounterOutput(state: MutableState<TiduanJumpRopeCounterOutput?>): TiduanJumpRopeCounterOutput? = state.value

/**
 * handleJumpRopeRecognitionUpdate reads the finishing flag through this helper to drop late
 * updates.
 */
private fun readCountingActive(state: MutableState<Boolean>): Boolean = state.value

private fun setCountingActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStartTimestamp(state: MutableState<Long?>): Long? = state.value

private fun readScore(state: MutableState<Double?>): Double? = state.value

private fun readBurnInEvents(state: MutableState<List<TiduanJumpRopeCountBurnInEvent>>): List<TiduanJumpRopeCountBurnInEvent> = state.value

private fun readRecognitionDraft(state: MutableState<TiduanRecognitionResultDraft?>): TiduanRecognitionResultDraft? = state.value

private fun readRecognitionRuntime(state: MutableState<TiduanJumpRopeRecognitionRuntime?>): TiduanJumpRopeRecognitionRuntime? = state.value

private fun readFrameAnalyzer(state: MutableState<TiduanJumpRopeFrameAnalyzer?>): TiduanJumpRopeFrameAnalyzer? = state.value

private fun readSelectedIds(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * Handles the back action for the recording screen and routes it to onBack or to the discard
 * dialog flag.
 */
internal fun handleRecordingBack(
    uiState: TiduanHomeUiState,
    onBack: () -> Unit,
    isPreparingSubmission: MutableState<Boolean>,
    recordingPhase: MutableState<TiduanRecordingPhase>,
    showDiscardDialog: MutableState<Boolean>
): Unit {
    // Back is ignored entirely while a record is being submitted or a submission is being
    // prepared, so neither onBack nor the dialog is triggered then.
    if (!uiState.isSubmittingRecord && !readSubmitting(isPreparingSubmission)) {
        // In the Result phase back only raises the discard dialog flag and does not leave. In
        // every other phase onBack runs at once.
        if (readRecordingPhase(recordingPhase) == TiduanRecordingPhase.Result) {
            setShowDialog(showDiscardDialog, true)
        } else {
            onBack()
        }
    }
    return Unit
}

// Fills empty photo slots with the picked images, starting from the selected slot.
internal fun appendPickedPhotoUris(
    photoSlots: MutableState<List<TiduanLocalPhotoDraft?>>,
    selectedSlotIndex: MutableIntState,
    uris: List<Uri>
) {
    // An empty URI list leaves both the slots and the selection untouched.
    if (!uris.isEmpty()) {
        val nextSlots = readPhotoSlots(photoSlots).toMutableList()
        // The starting slot is clamped into the list's index range, so a selection of 12 with nine
        // slots starts at 8. The list must hold at least one slot, because coerceIn with a maximum
        // of -1 throws.
        var slotIndex: Int = readSelectedSlotIndex(selectedSlotIndex).coerceIn(0, nextSlots.lastIndex)

        for (uri in uris) {
            // A null result from the insert helper drops that URI, and the loop continues with the
            // next one, so not every picked URI is guaranteed a slot.
            val targetIndex: Int = tiduanPhotoInsertSlotIndex(nextSlots, slotIndex) ?: continue
            val uriText: String = uri.toString()
            // The display name comes from the generated photo file name, not from the picked URI,
            // so nothing of the source file's name is kept.
            val displayName: String = tiduanPhotoFileName()
            nextSlots.set(targetIndex, TiduanLocalPhotoDraft(uriText, displayName))
            // The next search starts from the slot just filled, so consecutive URIs fill slots one
            // after another instead of all aiming at the original selection.
            slotIndex = tiduanNextEmptyPhotoSlotIndex(nextSlots, targetIndex)
        }

        // Both holders are written once after the loop, so observers see the final slot layout and
        // selection together rather than each step.
        setPhotoSlots(photoSlots, nextSlots)
        setSelectedSlotIndex(selectedSlotIndex, slotIndex)
    }
}

/**
 * Chooses the picker by the number of free slots. Zero or fewer sets the capacity error message
 * and launches nothing, exactly one uses the single-image launcher, and two or more use the
 * multi-image launcher; both requests are limited to images.
 */
internal fun launchPhotoPickerForRemainingCapacity(
    remainingCapacity: Int,
    singlePhotoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    multiplePhotoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    mediaError: MutableState<String?>
): Unit {
    if (remainingCapacity <= 0) {
        setMediaError(mediaError, "最多选择 9 张图片。")
        return
    } else if (remainingCapacity == 1) {
        singlePhotoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } else {
        multiplePhotoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}

/**
 * Camera and audio permissions are requested together in one launch, so the result arrives as a
 * single map keyed by permission name.
 */
internal fun requestCameraPermissions(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    launcher.launch(arrayOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO"))
}

// Takes a photo into a shared cache file and stores it in the selected photo slot.
internal fun captureCurrentPhoto(
    executor: Executor,
    hasCameraPermission: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    imageCaptureState: MutableState<ImageCapture?>,
    mediaError: MutableState<String?>,
    context: Context,
    selectedPhotoSlotIndex: MutableIntState,
    photoSlots: MutableState<List<TiduanLocalPhotoDraft?>>
) {
    // Without camera permission the press only requests it and no photo is taken, so the user has
    // to press again after granting.
    if (!readPermissionsGranted(hasCameraPermission)) {
        requestCameraPermissions(launcher)
    } else {
        val capture: ImageCapture? = readImageCapture(imageCaptureState)
        // A null use case means no ImageCapture has been bound yet; the press only sets a message.
        if (capture == null) {
            setMediaError(mediaError, "相机还在准备中，请稍后再试。")
        } else {
            // File creation is wrapped in runCatching, so a failure to create the cache file
            // becomes a user message instead of an exception leaving the click handler.
            val fileResult: Result<File> = runCatching {
                createTiduanSharedCacheFile(context, "shared_images", tiduanPhotoFileName())
            }
            if (fileResult.exceptionOrNull() != null) {
                setMediaError(mediaError, "无法准备照片文件。")
            } else {
                // getOrThrow cannot throw here, because the branch above has already handled any
                // failure.
                val file: File = fileResult.getOrThrow()
                val outputFileOptions: ImageCapture.OutputFileOptions = ImageCapture.OutputFileOptions.Builder(file).build()
                // takePicture saves asynchronously and calls back on the given executor. The slot
                // state is changed only in that callback, after the file is written.
                capture.takePicture(
                    outputFileOptions,
                    executor,
                    object : ImageCapture.OnImageSavedCallback {
                        // The draft stores a FileProvider content URI for the file, not its raw
                        // path, together with the cache file's own name.
                        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                            val photoDraft: TiduanLocalPhotoDraft = TiduanLocalPhotoDraft(
                                tiduanFileProviderUri(context, file).toString(),
                                file.name
                            )
                            // The slot is read when the save finishes, not when the button was
                            // pressed, so a selection changed in between receives the photo. It is
                            // clamped to 0 through TiduanMaxPhotoCount - 1, and any photo already
                            // there is overwritten.
                            val slotIndex: Int = readSelectedSlotIndex(selectedPhotoSlotIndex).coerceIn(0, TiduanMaxPhotoCount - 1)
                            val nextSlots: MutableList<TiduanLocalPhotoDraft?> = readPhotoSlots(photoSlots).toMutableList()
                            nextSlots.set(slotIndex, photoDraft)
                            setPhotoSlots(photoSlots, nextSlots)
                            // Selection then moves to the next empty slot found from the filled
                            // one, so repeated presses fill slots in turn.
                            setSelectedSlotIndex(
                                selectedPhotoSlotIndex,
                                tiduanNextEmptyPhotoSlotIndex(nextSlots, slotIndex)
                            )
                        }

                        // The exception's message is shown when it has one, otherwise a generic
                        // retry message; the photo slots are not changed.
                        override fun onError(exception: ImageCaptureException) {
                            setMediaError(mediaError, exception.message ?: "拍照失败，请重试。")
                        }
                    }
                )
            }
        }
    }
}

/**
 * Starts a CameraX recording into a shared cache file and installs the Finalize handler that turns
 * the finished file into a video draft. It returns without starting in three cases: when
 * permission is missing (it requests it), when no VideoCapture is bound, or when the output file
 * cannot be created. limitMs is only stored in the limit state; nothing in this function stops the
 * recording when that limit is reached.
 */
internal fun startVideoRecording(
    context: Context,
    executor: Executor,
    cameraGranted: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    statusMessage: MutableState<String?>,
    audioEnabled: MutableState<Boolean>,
    recordingStartedAtState: MutableState<Long?>,
    recordingElapsedMsState: MutableState<Long>,
    recordingLimitMs: MutableState<Long?>,
    manualStopRequested: MutableState<Boolean>,
    recordingActive: MutableState<Boolean>,
    view: TiduanExerciseProjectView,
    activeRecording: MutableState<Recording?>,
    recognitionResult: MutableState<TiduanRecognitionResultDraft?>,
    isFinishingState: MutableState<Boolean>,
    scoreText: MutableState<String>,
    autoFilledScoreText: MutableState<String?>,
    videoDraft: MutableState<TiduanLocalVideoDraft?>,
    recognitionGeneration: MutableState<Int?>,
    recognitionRuntimeState: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    recordingPhaseState: MutableState<TiduanRecordingPhase>,
    limitMs: Long? = null,
) {
    if (cameraGranted.value.not()) return requestCameraPermissions(launcher)
    val capture = videoCaptureState.value ?: return statusMessage.let { it.value = "相机还在准备中，请稍后再试。"; Unit }
    val outputFile: File = context.runCatching { createTiduanSharedCacheFile(context, "shared_videos", tiduanVideoFileName()) }.getOrElse { statusMessage.value = "无法准备视频文件。"; return }
    // Audio is recorded only when the audio flag is true; otherwise the pending recording is used
    // unchanged and the video has no sound track.
    val pendingRecording = capture.output.prepareRecording(context, FileOutputOptions.Builder(outputFile).build()).run { if (audioEnabled.value) withAudioEnabled() else this }
    // This elapsedRealtime value doubles as the recording's identity. The Finalize handler
    // compares it with the shared start state to tell whether a newer recording has taken over the
    // shared state.
    val startedAt = SystemClock.elapsedRealtime()
    // Shared state is reset before start, so the elapsed counter begins at 0. Lowering the
    // manual-stop flag also keeps a flag left over from an earlier retake from making this
    // recording's Finalize discard its file.
    recordingStartedAtState.value = startedAt
    recordingElapsedMsState.value = 0L
    recordingLimitMs.value = limitMs
    manualStopRequested.value = false
    recordingActive.value = true
    // start returns the Recording handle at once. Events, including the final Finalize, arrive
    // later on the executor, so every state write in the lambda happens after the click handler
    // has returned.
    activeRecording.value = pendingRecording.start(executor) { event ->
        if (event is VideoRecordEvent.Finalize) {
            // A newer recording has started since this one was dropped, so this file is discarded
            // and the shared state, which now belongs to the newer recording, is left alone.
            val currentStartedAt = recordingStartedAtState.value
            if (currentStartedAt != null && currentStartedAt != startedAt) return@start
            // The elapsed time is captured here for the timing-score fallback further down.
            val elapsed = recordingElapsedMsState.value
            // From here the recording counts as over on every path: the active flag, start, handle
            // and limit are cleared before the outcome is examined.
            recordingActive.value = false
            recordingStartedAtState.value = null
            activeRecording.value = null
            recordingLimitMs.value = null
            // The recognition draft is taken and its state cleared in one step, so a draft belongs
            // to at most one finished recording.
            val recognitionResultDraft = recognitionResult.value
            recognitionResult.value = null
            // A stop requested by a retake or reset discards the finished file.
            if (manualStopRequested.value) {
                manualStopRequested.value = false
                isFinishingState.value = false
                return@start
            }
            if (!event.hasError()) {
                if (recognitionResultDraft != null) {
                    // The draft's result value is formatted as the score text, which replaces
                    // whatever the user or the stop handler had put there.
                    scoreText.value = tiduanRecognitionResultText(recognitionResultDraft.resultValue)
                }
                // Score precedence: a recognition result wins, then the score filled in when stop
                // was pressed, then, for timing exercises with an empty score, the elapsed recording time.
                if (recognitionResultDraft == null && autoFilledScoreText.value != null) {
                    scoreText.value = autoFilledScoreText.value.orEmpty()
                } else if (recognitionResultDraft == null && view.exerciseType == "timing" && scoreText.value.isBlank()) {
                    // The captured elapsed time is converted with the exercise's result unit code.
                    // It is used only when no draft exists, no stop-time score was set and the
                    // score text is blank.
                    scoreText.value = tiduanMillisToScoreValue(elapsed, view.resultUnitCode)
                }
                // The stop-time score is used once: it is cleared after a successful finalize
                // whether or not it was applied.
                autoFilledScoreText.value = null
                val fileUri = tiduanFileProviderUri(context, outputFile).toString()
                // The MIME type is fixed to video/mp4, and the recognition draft, which may be
                // null, is kept inside the video draft.
                videoDraft.value = TiduanLocalVideoDraft(fileUri, outputFile.name, "video/mp4", recognitionResultDraft)
                // Clearing the generation ends the recognition session.
                // handleJumpRopeRecognitionUpdate drops every update while it is null, and the
                // next jump-rope press of the record button starts a fresh session.
                recognitionGeneration.value = null
                isFinishingState.value = false
                // The runtime is cancelled only after the draft and score have been saved above,
                // so the recognized result is kept.
                recognitionRuntimeState.value?.cancel()
                recordingPhaseState.value = TiduanRecordingPhase.Result
                return@start
            }
            // On a recorder error no video draft is made and the phase stays unchanged. The
            // finishing flag and the stop-time score are cleared so the user can record again, and
            // the cause's message or a generic retry message is shown.
            isFinishingState.value = false
            autoFilledScoreText.value = null
            statusMessage.value = event.cause?.message ?: "录像失败，请重试。"
        }
    }
}

/**
 * Stopping is asynchronous. The handle is cleared at once so callers see no recording, while the
 * active flag and the other shared state are cleared later by the Finalize handler in
 * startVideoRecording.
 */
internal fun stopVideoRecording(activeRecording: MutableState<Recording?>) {
    activeRecording.value?.stop()
    activeRecording.value = null
}

/**
 * Ends the current recognition session: it cancels the runtime, resets both feedback helpers and
 * clears every counter and result holder. With clearRecording true it also stops any recording and
 * clears the video state. With false it leaves the recording and the video draft as they are and
 * only lowers the manual-stop flag.
 */
internal fun resetJumpRopeRecognitionSession(
    feedbackScheduler: TiduanJumpRopeAudioCueScheduler,
    feedbackCoordinator: TiduanJumpRopeFeedbackCoordinator,
    recognitionRuntimeState: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    recognitionGeneration: MutableState<Int?>,
    jumpRopeCounterOutput: MutableState<TiduanJumpRopeCounterOutput?>,
    isFinishingState: MutableState<Boolean>,
    countingStartedAtState: MutableState<Long?>,
    lastSampleTimestampMs: MutableState<Double?>,
    jumpRopeBurnInEvents: MutableState<List<TiduanJumpRopeCountBurnInEvent>>,
    recognitionResult: MutableState<TiduanRecognitionResultDraft?>,
    activeRecording: MutableState<Recording?>,
    manualStopRequested: MutableState<Boolean>,
    recordingLimitMs: MutableState<Long?>,
    recordingActive: MutableState<Boolean>,
    recordingStartedAtState: MutableState<Long?>,
    recordingElapsedMsState: MutableState<Long>,
    autoFilledScoreText: MutableState<String?>,
    videoDraft: MutableState<TiduanLocalVideoDraft?>,
    clearRecording: Boolean,
) {
    recognitionRuntimeState.value?.cancel()
    feedbackScheduler.reset()
    feedbackCoordinator.reset()
    // Clearing the generation makes handleJumpRopeRecognitionUpdate ignore any update that is
    // still on its way.
    recognitionGeneration.value = null
    jumpRopeCounterOutput.value = null
    isFinishingState.value = false
    countingStartedAtState.value = null
    lastSampleTimestampMs.value = null
    jumpRopeBurnInEvents.value = emptyList()
    recognitionResult.value = null
    if (clearRecording) {
        // The flag is raised only when a recording exists, and it is set before stop, so that
        // recording's Finalize discards its file. With no recording the flag is lowered, so it
        // cannot affect a later recording.
        manualStopRequested.value = activeRecording.value != null
        activeRecording.value?.stop()
        activeRecording.value = null
        recordingLimitMs.value = null
        recordingActive.value = false
        recordingStartedAtState.value = null
        recordingElapsedMsState.value = 0L
        autoFilledScoreText.value = null
        // The video draft is removed as well, so a reset from the record button also drops a video
        // that was already recorded.
        videoDraft.value = null
    } else {
        // Without clearing, a recording that is still running finalizes normally, because the flag
        // is lowered.
        manualStopRequested.value = false
    }
}

/**
 * Handles a retake in one of three ways, checked in order. A recognition restart resets the whole
 * session, including the recording. In photo mode only the selected photo slot is emptied.
 * Otherwise the video is stopped and discarded and its draft removed.
 */
internal fun retakeCurrentRecording(
    restartRecognition: Boolean,
    feedbackScheduler: TiduanJumpRopeAudioCueScheduler,
    feedbackCoordinator: TiduanJumpRopeFeedbackCoordinator,
    recognitionRuntimeState: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    recognitionGeneration: MutableState<Int?>,
    jumpRopeCounterOutput: MutableState<TiduanJumpRopeCounterOutput?>,
    isFinishingState: MutableState<Boolean>,
    countingStartedAtState: MutableState<Long?>,
    lastSampleTimestampMs: MutableState<Double?>,
    jumpRopeBurnInEvents: MutableState<List<TiduanJumpRopeCountBurnInEvent>>,
    recognitionResult: MutableState<TiduanRecognitionResultDraft?>,
    activeRecording: MutableState<Recording?>,
    manualStopRequested: MutableState<Boolean>,
    recordingLimitMs: MutableState<Long?>,
    recordingActive: MutableState<Boolean>,
    recordingStartedAtState: MutableState<Long?>,
    recordingElapsedMsState: MutableState<Long>,
    autoFilledScoreText: MutableState<String?>,
    videoDraft: MutableState<TiduanLocalVideoDraft?>,
    mediaMode: MutableState<TiduanRecordMediaMode>,
    photoDrafts: MutableState<List<TiduanLocalPhotoDraft?>>,
    photoSlotIndex: MutableIntState,
) {
    if (restartRecognition) {
        resetJumpRopeRecognitionSession(
            feedbackScheduler,
            feedbackCoordinator,
            recognitionRuntimeState,
            recognitionGeneration,
            jumpRopeCounterOutput,
            isFinishingState,
            countingStartedAtState,
            lastSampleTimestampMs,
            jumpRopeBurnInEvents,
            recognitionResult,
            activeRecording,
            manualStopRequested,
            recordingLimitMs,
            recordingActive,
            recordingStartedAtState,
            recordingElapsedMsState,
            autoFilledScoreText,
            videoDraft,
            clearRecording = true,
        )
        return
    }
    if (mediaMode.value == TiduanRecordMediaMode.Photo) {
        val nextPhotos = photoDrafts.value.toMutableList()
        // Only the selected slot is cleared, clamped into the photo range. The selection stays on
        // that slot, so the next capture, which writes to the selected slot, refills it.
        nextPhotos[photoSlotIndex.intValue.coerceIn(0, TiduanMaxPhotoCount - 1)] = null
        photoDrafts.value = nextPhotos
        return
    }
    // Unlike the reset, this raises the flag even when no recording is running.
    // startVideoRecording lowers it again at start, so a leftover flag does not discard the next
    // take.
    manualStopRequested.value = true
    activeRecording.value?.stop()
    activeRecording.value = null
    recordingLimitMs.value = null
    recordingActive.value = false
    recordingStartedAtState.value = null
    recordingElapsedMsState.value = 0L
    autoFilledScoreText.value = null
    videoDraft.value = null
}

/**
 * Prepares a new recognition session but does not start recording; handleJumpRopeRecognitionUpdate
 * starts the video later, near the end of Preparing. Like the recorder, it requests permission or
 * reports that the camera is not ready and returns before any state is touched.
 */
internal fun startJumpRopeRecognition(
    feedbackScheduler: TiduanJumpRopeAudioCueScheduler,
    feedbackCoordinator: TiduanJumpRopeFeedbackCoordinator,
    state: TiduanHomeUiState,
    view: TiduanExerciseProjectView,
    cameraGranted: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    statusMessage: MutableState<String?>,
    mediaMode: MutableState<TiduanRecordMediaMode>,
    cameraLensFacing: MutableIntState,
    videoDraft: MutableState<TiduanLocalVideoDraft?>,
    scoreText: MutableState<String>,
    jumpRopeCounterOutput: MutableState<TiduanJumpRopeCounterOutput?>,
    isFinishingState: MutableState<Boolean>,
    countingStartedAtState: MutableState<Long?>,
    lastSampleTimestampMs: MutableState<Double?>,
    jumpRopeBurnInEvents: MutableState<List<TiduanJumpRopeCountBurnInEvent>>,
    recognitionResult: MutableState<TiduanRecognitionResultDraft?>,
    recognitionRuntimeState: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    recognitionGeneration: MutableState<Int?>,
) {
    if (cameraGranted.value.not()) return requestCameraPermissions(launcher)
    videoCaptureState.value ?: return statusMessage.let { it.value = "相机还在准备中，请稍后再试。"; Unit }
    // Recognition always uses video mode and the front camera, and any earlier video draft and
    // score text are cleared for the new session.
    mediaMode.value = TiduanRecordMediaMode.Video
    cameraLensFacing.intValue = CameraSelector.LENS_FACING_FRONT
    videoDraft.value = null
    scoreText.value = ""
    feedbackScheduler.reset()
    feedbackCoordinator.reset()
    jumpRopeCounterOutput.value = null
    isFinishingState.value = false
    countingStartedAtState.value = null
    lastSampleTimestampMs.value = null
    jumpRopeBurnInEvents.value = emptyList()
    recognitionResult.value = null
    // Null when no recognition runtime exists; otherwise the session generation begin() returns.
    recognitionGeneration.value = recognitionRuntimeState.value?.begin(state.jumpRopeRecognitionSensitivity)
    // An initial DetectingPerson event is sent at once, so feedback for that phase starts before
    // the first counter update arrives. The project counts as timed only when its recognition type
    // is jump_rope.
    feedbackScheduler.perform(feedbackCoordinator.actions(TiduanJumpRopeFeedbackEvent(isTimedJumpRopeProject = view.recognitionType == "jump_rope", nowMs = System.currentTimeMillis(), phase = TiduanJumpRopeFeedbackEvent.Phase.DetectingPerson)))
}

// Maps the counter phase to the phase reported to the feedback coordinator.
private fun jumpRopeFeedbackPhase(
    output: TiduanJumpRopeCounterOutput,
    timeLimitMs: Double?,
): TiduanJumpRopeFeedbackEvent.Phase =
    when (val phase = output.phase) {
        // For Preparing, the remaining time goes to the countdown token in seconds, so 2500 ms
        // becomes 2.5. For Counting, the remaining seconds are the limit minus elapsed, floored at
        // 0: a limit of 60000 with elapsed 45500 gives 14.5, and elapsed 61000 gives 0.0. With no
        // limit the value is null.
        TiduanJumpRopeCounterPhase.DetectingPerson -> TiduanJumpRopeFeedbackEvent.Phase.DetectingPerson
        is TiduanJumpRopeCounterPhase.Preparing -> TiduanJumpRopeFeedbackEvent.Phase.Preparing(
            token = TiduanJumpRopeCountdownToken.token(phase.remainingMs / 1000.0),
        )

        is TiduanJumpRopeCounterPhase.Counting -> TiduanJumpRopeFeedbackEvent.Phase.Counting(
            isPersonDetected = output.isPersonDetected,
            remainingDurationSeconds = timeLimitMs?.let {
                ((it - phase.elapsedMs) / 1000.0).coerceAtLeast(0.0)
            },
        )
    }

// Stores the recognition draft and result text, then stops the recording after a short delay;
// if no recording was started, reports an error and resets the session instead.
private fun finishJumpRopeRecognition(
    variantView: TiduanExerciseProjectVariantView?,
    projectView: TiduanExerciseProjectView,
    audioCueScheduler: TiduanJumpRopeAudioCueScheduler,
    prepareCountdownMs: Long,
    state: TiduanHomeUiState,
    scope: CoroutineScope,
    jumpRopeRuntime: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    isFinishing: MutableState<Boolean>,
    frameAnalyzer: MutableState<TiduanJumpRopeFrameAnalyzer?>,
    exerciseStartedVideoTimeMs: MutableState<Long?>,
    recordingElapsedMs: MutableState<Long>,
    countBurnInEvents: MutableState<List<TiduanJumpRopeCountBurnInEvent>>,
    cameraLensFacing: MutableIntState,
    pendingRecognitionDraft: MutableState<TiduanRecognitionResultDraft?>,
    recognitionResultText: MutableState<String>,
    activeRecording: MutableState<Recording?>,
    mediaError: MutableState<String?>,
    feedbackCoordinator: TiduanJumpRopeFeedbackCoordinator,
    recognitionGeneration: MutableState<Int?>,
    jumpRopeOutput: MutableState<TiduanJumpRopeCounterOutput?>,
    lastRecognitionSampleTimestampMs: MutableState<Double?>,
    shouldDiscardActiveRecording: MutableState<Boolean>,
    activeVideoLimitMs: MutableState<Long?>,
    isRecordingVideo: MutableState<Boolean>,
    recordingStartedAtMs: MutableState<Long?>,
    autoFilledScoreText: MutableState<String?>,
    currentVideo: MutableState<TiduanLocalVideoDraft?>,
    output: TiduanJumpRopeCounterOutput,
    exerciseDurationMs: Double,
    lastSampleTimestampMs: Double,
) {
    // Finishing needs a runtime, a variant and no finish already underway. Otherwise the call does
    // nothing, which makes a repeated button press or a late update during the tail delay
    // harmless.
    val runtime = jumpRopeRuntime.value ?: return
    if (isFinishing.value) return
    val variant = variantView ?: return
    // A missing result unit code is treated as count.
    val resultUnitCode = projectView.resultUnitCode ?: "count"
    // The score comes from the recognized count and the exercise duration passed by the caller,
    // not from the recording length.
    val recognizedScore = tiduanJumpRopeRecognizedScore(
        recognitionType = projectView.recognitionType,
        exerciseDurationMs = exerciseDurationMs,
        resultUnitCode = resultUnitCode,
        recognizedCount = output.count,
    )
    // Without a frame analyzer the empty metrics are used, so the performance metrics call always
    // gets a value.
    val frameMetrics = frameAnalyzer.value?.metrics() ?: TiduanCameraRecognitionFrameMetrics.Empty
    val performanceMetrics = runtime.performanceMetrics(
        cameraFrameMetrics = frameMetrics,
        droppedAudioCueCount = audioCueScheduler.droppedAudioCueCountSnapshot,
    )
    // The visible timer start is the counting start inside the video when it is known; otherwise
    // it is the current recording elapsed time.
    val exerciseTimeMs = exerciseStartedVideoTimeMs.value ?: recordingElapsedMs.value
    val burnInEvents = countBurnInEvents.value
    // The summary is taken at the last sample timestamp the caller gives, which can differ from
    // the exercise duration.
    val recognitionSummary = runtime.summary(lastSampleTimestampMs)
    TiduanJumpRopeAndroidDiagnostics.logFinishSnapshot(
        burnInEventCount = burnInEvents.size,
        burnInLastCount = burnInEvents.lastOrNull()?.count,
        exerciseDurationMs = exerciseDurationMs,
        output = output,
        performanceMetrics = performanceMetrics,
        recordingElapsedMs = recordingElapsedMs.value,
        summary = recognitionSummary,
        timerVisibleStartMs = exerciseTimeMs,
    )
    // The draft is placed in the pending state, which callers also pass to startVideoRecording as
    // recognitionResult, so Finalize attaches it to the video draft. The duration is rounded and
    // clamped at zero: 15499.6 becomes 15500, and a negative value becomes 0.
    pendingRecognitionDraft.value =
        tiduanJumpRopeRecognitionDraft(
            cameraLensFacing = cameraLensFacing.intValue,
            exerciseDurationMs = exerciseDurationMs.roundToLong().coerceAtLeast(0L),
            jumpRopeCountBurnInEvents = burnInEvents,
            output = output,
            performanceMetrics = performanceMetrics,
            prepareCountdownMs = prepareCountdownMs,
            recognitionConfig = state.jumpRopeRecognitionSensitivity.config,
            recognitionType = projectView.recognitionType,
            resultUnitCode = resultUnitCode,
            resultValue = recognizedScore,
            summary = recognitionSummary,
            targetJumpCount = tiduanJumpRopeTargetCount(projectView.recognitionType, variant),
            timerVisibleStartMs = exerciseTimeMs,
        )
    // The score text is set now, so the recognized value shows during the tail delay. Finalize
    // later writes the same text again from the draft's result value.
    recognitionResultText.value = tiduanRecognitionResultText(recognizedScore)
    // The finishing flag is raised before the delayed stop is launched. Updates that arrive during
    // the tail are therefore dropped, and no second finish can start.
    isFinishing.value = true
    scope.launch {
        // The video keeps running for TiduanJumpRopeVideoTailMs past the finish point before it is
        // stopped.
        delay(TiduanJumpRopeVideoTailMs)
        // The recording handle is read after the delay, so a stop or reset made during the wait is
        // seen here.
        if (activeRecording.value != null) {
            stopVideoRecording(activeRecording)
        } else {
            mediaError.value = "跳绳视频未成功开始录制，请重试。"
            // clearRecording is false, so the current video draft is left in place.
            resetJumpRopeRecognitionSession(
                feedbackScheduler = audioCueScheduler,
                feedbackCoordinator = feedbackCoordinator,
                recognitionRuntimeState = jumpRopeRuntime,
                recognitionGeneration = recognitionGeneration,
                jumpRopeCounterOutput = jumpRopeOutput,
                isFinishingState = isFinishing,
                countingStartedAtState = exerciseStartedVideoTimeMs,
                lastSampleTimestampMs = lastRecognitionSampleTimestampMs,
                jumpRopeBurnInEvents = countBurnInEvents,
                recognitionResult = pendingRecognitionDraft,
                activeRecording = activeRecording,
                manualStopRequested = shouldDiscardActiveRecording,
                recordingLimitMs = activeVideoLimitMs,
                recordingActive = isRecordingVideo,
                recordingStartedAtState = recordingStartedAtMs,
                recordingElapsedMsState = recordingElapsedMs,
                autoFilledScoreText = autoFilledScoreText,
                videoDraft = currentVideo,
                clearRecording = false,
            )
        }
    }
}

// This part of the screen's file handles jump-rope recognition updates and the
// recording callbacks.

internal fun handleJumpRopeRecognitionUpdate(
    isJumpRopeProject: Boolean,
    variantView: TiduanExerciseProjectVariantView?,
    scheduler: TiduanJumpRopeAudioCueScheduler,
    coordinator: TiduanJumpRopeFeedbackCoordinator,
    projectView: TiduanExerciseProjectView,
    recognitionGenerationState: MutableState<Int?>,
    isFinishingState: MutableState<Boolean>,
    runtimeState: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    sampleTimestampState: MutableState<Double?>,
    counterOutputState: MutableState<TiduanJumpRopeCounterOutput?>,
    countingStartState: MutableState<Long?>,
    recordingElapsedMsState: MutableState<Long>,
    burnInEventsState: MutableState<List<TiduanJumpRopeCountBurnInEvent>>,
    isRecordingVideoState: MutableState<Boolean>,
    recordingState: MutableState<Recording?>,
    context: Context,
    executor: Executor,
    hasCameraPermissionState: MutableState<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    mediaErrorState: MutableState<String?>,
    hasAudioPermissionState: MutableState<Boolean>,
    recordStartState: MutableState<Long?>,
    recordingLimitMsState: MutableState<Long?>,
    manualStopRequestedState: MutableState<Boolean>,
    recognitionDraftState: MutableState<TiduanRecognitionResultDraft?>,
    scoreTextState: MutableState<String>,
    autoFilledScoreTextState: MutableState<String?>,
    videoDraftState: MutableState<TiduanLocalVideoDraft?>,
    phaseState: MutableState<TiduanRecordingPhase>,
    prepareCountdownMs: Long,
    uiState: TiduanHomeUiState,
    scope: CoroutineScope,
    frameAnalyzerState: MutableState<TiduanJumpRopeFrameAnalyzer?>,
    cameraLensFacingState: MutableIntState,
    update: TiduanJumpRopeRecognitionUpdate,
) {
    // Updates are dropped unless the project is jump rope, a recognition generation is present and
    // the session is not finishing. The finishing check keeps late updates from starting a new
    // video or finishing the session a second time.
    if (!isJumpRopeProject || readJumpCount(recognitionGenerationState) == null || readCountingActive(isFinishingState)) return
    // The update is handed to the runtime's delivery-lag record before any screen state changes.
    readRecognitionRuntime(runtimeState)?.recordMainDeliveryLag(update)
    val output = update.output
    // setElapsedSeconds stores the update's sample timestamp as given, in milliseconds.
    // finishJumpRopeRecognition and the record button later read it as the last sample time.
    setElapsedSeconds(sampleTimestampState, update.sampleTimestampMs)
    setJumpRopeOutput(counterOutputState, output)
    // Before counting, the UI time is the recording elapsed time. During counting, it is the
    // counting start plus the phase elapsed time: start 12000 and elapsed 3500 give 15500. On the
    // first Counting update the start is not yet set, so this is null.
    val uiElapsedMs = when (val phase = output.phase) {
        TiduanJumpRopeCounterPhase.DetectingPerson,
        is TiduanJumpRopeCounterPhase.Preparing -> readElapsedMillis(recordingElapsedMsState).toDouble()
        is TiduanJumpRopeCounterPhase.Counting -> {
            readStartTimestamp(countingStartState)?.let { (it + phase.elapsedMs).toDouble() }
        }
    }
    // The diagnostics see the burn-in count and last count as they were before this update's
    // events are merged further down.
    TiduanJumpRopeAndroidDiagnostics.logUiUpdate(
        burnInEventCount = readBurnInEvents(burnInEventsState).size,
        burnInLastCount = readBurnInEvents(burnInEventsState).lastOrNull()?.count,
        output = output,
        recordingElapsedMs = readElapsedMillis(recordingElapsedMsState),
        sampleTimestampMs = update.sampleTimestampMs,
        videoTimeMs = uiElapsedMs,
    )
    // A time limit applies only to the jump_rope recognition type. For other types it is null, and
    // only target progress can end the session.
    val targetDurationMs = variantView?.let { tiduanJumpRopeVariantDurationMs(it) }?.takeIf { _ ->
        projectView.recognitionType == "jump_rope"
    }
    // Feedback is computed for every accepted update from the phase, whether a jump was counted
    // and whether counting started with this update.
    val feedbackEvents = coordinator.actions(
        TiduanJumpRopeFeedbackEvent(
            didCountJump = output.didCountJump,
            didStartCounting = output.didStartCounting,
            isTimedJumpRopeProject = projectView.recognitionType == "jump_rope",
            nowMs = System.currentTimeMillis(),
            phase = jumpRopeFeedbackPhase(output, targetDurationMs),
        ),
    )
    scheduler.perform(feedbackEvents)
    when (val phase = output.phase) {
        // Apart from feedback, nothing happens while no person is detected.
        TiduanJumpRopeCounterPhase.DetectingPerson -> {}
        is TiduanJumpRopeCounterPhase.Preparing -> {
            // Start the video shortly before counting begins.
            if (phase.remainingMs <= 500.0 && !readRecordingActive(isRecordingVideoState) && readActiveRecording(recordingState) == null) {
                // No limitMs is given, so recognition videos have no recording limit; the session
                // ends through finishJumpRopeRecognition instead.
                startVideoRecording(
                    context = context,
                    executor = executor,
                    cameraGranted = hasCameraPermissionState,
                    launcher = permissionLauncher,
                    videoCaptureState = videoCaptureState,
                    statusMessage = mediaErrorState,
                    audioEnabled = hasAudioPermissionState,
                    recordingStartedAtState = recordStartState,
                    recordingElapsedMsState = recordingElapsedMsState,
                    recordingLimitMs = recordingLimitMsState,
                    manualStopRequested = manualStopRequestedState,
                    recordingActive = isRecordingVideoState,
                    view = projectView,
                    activeRecording = recordingState,
                    recognitionResult = recognitionDraftState,
                    isFinishingState = isFinishingState,
                    scoreText = scoreTextState,
                    autoFilledScoreText = autoFilledScoreTextState,
                    videoDraft = videoDraftState,
                    recognitionGeneration = recognitionGenerationState,
                    recognitionRuntimeState = runtimeState,
                    recordingPhaseState = phaseState,
                )
            }
        }
        is TiduanJumpRopeCounterPhase.Counting -> {
            // This starts the video when counting is reached without one. An example is when no
            // Preparing update arrived inside the last 500 ms. The is-recording and null-recording
            // checks prevent a second recording.
            if (!readRecordingActive(isRecordingVideoState) && readActiveRecording(recordingState) == null) {
                startVideoRecording(
                    context = context,
                    executor = executor,
                    cameraGranted = hasCameraPermissionState,
                    launcher = permissionLauncher,
                    videoCaptureState = videoCaptureState,
                    statusMessage = mediaErrorState,
                    audioEnabled = hasAudioPermissionState,
                    recordingStartedAtState = recordStartState,
                    recordingElapsedMsState = recordingElapsedMsState,
                    recordingLimitMs = recordingLimitMsState,
                    manualStopRequested = manualStopRequestedState,
                    recordingActive = isRecordingVideoState,
                    view = projectView,
                    activeRecording = recordingState,
                    recognitionResult = recognitionDraftState,
                    isFinishingState = isFinishingState,
                    scoreText = scoreTextState,
                    autoFilledScoreText = autoFilledScoreTextState,
                    videoDraft = videoDraftState,
                    recognitionGeneration = recognitionGenerationState,
                    recognitionRuntimeState = runtimeState,
                    recordingPhaseState = phaseState,
                )
            }
            // The counting start is set only once per session, to the recording elapsed time at
            // the first Counting update. With elapsed 1200 it becomes 1200, and a later phase
            // elapsed of 3500 puts the UI time at 4700. If a recording was started just above, the
            // elapsed state was reset to 0, so the start becomes 0.
            if (readStartTimestamp(countingStartState) == null) setStartTimeMs(countingStartState, readElapsedMillis(recordingElapsedMsState))
            // The burn-in helper receives the stored list and this output, and its result replaces
            // the stored list.
            setBurnInEvents(
                burnInEventsState,
                tiduanJumpRopeCountBurnInEvents(
                    output = output,
                    events = readBurnInEvents(burnInEventsState),
                ),
            )
            // Target progress needs a variant; with none it is null and cannot end the session.
            val targetProgress = variantView?.let {
                tiduanJumpRopeTargetProgress(
                    recognitionType = projectView.recognitionType,
                    variant = it,
                    recognizedCount = output.count,
                )
            }
            // A time limit wins, and the duration reported is the target, not the actual elapsed
            // time: a target of 60000 with elapsed 60120 gives 60000. Otherwise a complete target
            // progress uses the current elapsed time. When neither applies the value is null and
            // counting continues.
            val stopElapsedMs = targetDurationMs
                ?.takeIf { target -> phase.elapsedMs >= target }
                ?: targetProgress?.takeIf { progress -> progress.isComplete }?.let { phase.elapsedMs }
            if (stopElapsedMs != null) {
                // This update's sample timestamp is passed as the last sample time, while the stop
                // value above becomes the exercise duration.
                finishJumpRopeRecognition(
                    variantView = variantView,
                    projectView = projectView,
                    audioCueScheduler = scheduler,
                    scope = scope,
                    state = uiState,
                    prepareCountdownMs = prepareCountdownMs,
                    jumpRopeRuntime = runtimeState,
                    isFinishing = isFinishingState,
                    frameAnalyzer = frameAnalyzerState,
                    exerciseStartedVideoTimeMs = countingStartState,
                    recordingElapsedMs = recordingElapsedMsState,
                    countBurnInEvents = burnInEventsState,
                    activeRecording = recordingState,
                    recordingStartedAtMs = recordStartState,
                    mediaError = mediaErrorState,
                    recognitionResultText = scoreTextState,
                    autoFilledScoreText = autoFilledScoreTextState,
                    currentVideo = videoDraftState,
                    cameraLensFacing = cameraLensFacingState,
                    output = output,
                    lastSampleTimestampMs = update.sampleTimestampMs,
                    exerciseDurationMs = stopElapsedMs,
                    feedbackCoordinator = coordinator,
                    pendingRecognitionDraft = recognitionDraftState,
                    recognitionGeneration = recognitionGenerationState,
                    jumpRopeOutput = counterOutputState,
                    lastRecognitionSampleTimestampMs = sampleTimestampState,
                    shouldDiscardActiveRecording = manualStopRequestedState,
                    isRecordingVideo = isRecordingVideoState,
                    activeVideoLimitMs = recordingLimitMsState,
                )
            }
        }
    }
}

/**
 * Stops a recording from outside the record button. It hides the dialog, sets the given
 * stop-requested flag through setConfirmVisible, stops and clears the handle, and only then calls
 * onStopped.
 */
internal fun onStopRecording(
    onStopped: () -> Unit,
    showDiscardDialogState: MutableState<Boolean>,
    stopRequestedState: MutableState<Boolean>,
    recordingState: MutableState<Recording?>,
) {
    // The discard dialog is hidden and the stop flag is raised before the recording is cleared.
    // Otherwise a recognition update arriving in between would see no recording and start a new
    // one.
    setShowDialog(showDiscardDialogState, false)
    setConfirmVisible(stopRequestedState, true)
    // stop is asynchronous and its Finalize arrives later on the recorder's executor. The handle
    // is cleared right after, and onStopped runs last, so it sees the flag already set and no
    // recording held.
    readActiveRecording(recordingState)?.stop()
    setRecording(recordingState, null)
    onStopped()
}

/**
 * Starts submitting a created record. It sets the preparation and progress state and then hands
 * everything to the caller's submitRecordDraft in a coroutine. This function never lowers the
 * preparing flag itself; that is left to whatever submitRecordDraft does with the holders it
 * receives.
 */
internal fun onSubmissionCreated(
    submission: TiduanExerciseRecordCreateResultSubmission,
    context: Context,
    scope: CoroutineScope,
    submitRecordDraft: suspend (
        TiduanExerciseRecordCreateResultSubmission,
        Context,
        TiduanLocalRecordingStore,
        MutableState<Boolean>,
        MutableState<TiduanRecordSubmissionProgress?>,
        MutableState<String?>,
    ) -> Unit,
    store: TiduanLocalRecordingStore,
    isPreparingSubmissionState: MutableState<Boolean>,
    submissionProgressState: MutableState<TiduanRecordSubmissionProgress?>,
    mediaErrorState: MutableState<String?>,
) {
    // Preparation is marked active synchronously, so the UI reflects it before the coroutine
    // starts.
    setSubmitting(isPreparingSubmissionState, true)
    // Progress starts at PreparingVideo only when the submission carries a video; without one it
    // is set to null.
    setSubmissionProgress(
        s = submissionProgressState,
        v = submission.video?.let {
            TiduanRecordSubmissionProgress(
                stage = TiduanRecordSubmissionStage.PreparingVideo,
            )
        },
    )
    // The submission runs in the given scope and is cancelled with it. The state holders are
    // passed along so the coroutine can update preparation and progress state.
    scope.launch {
        submitRecordDraft(
            submission,
            context,
            store,
            isPreparingSubmissionState,
            submissionProgressState,
            mediaErrorState,
        )
    }
}

/**
 * Opens the right picker for the current media mode, or only sets a message.
 */
internal fun onPhotoOrVideoPickClick(
    jumpRopeEnabled: Boolean,
    videoLauncher: ManagedActivityResultLauncher<String, Uri?>,
    mediaModeState: MutableState<TiduanRecordMediaMode>,
    remainingCapacity: Int,
    imagePickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    multiImagePickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    messageState: MutableState<String?>,
) {
    when {
        // Photo mode is checked first, so the jump-rope switch blocks only picking a stored video,
        // never picking photos.
        readMediaMode(mediaModeState) == TiduanRecordMediaMode.Photo -> launchPhotoPickerForRemainingCapacity(
            remainingCapacity = remainingCapacity,
            singlePhotoLauncher = imagePickerLauncher,
            multiplePhotoLauncher = multiImagePickerLauncher,
            mediaError = messageState
        )

        // With jump rope on, no picker opens and only the message is set.
        jumpRopeEnabled -> setMessage(messageState, "跳绳识别需要使用实时摄像头录制。")
        else -> videoLauncher.launch("video/*")
    }
}

/**
 * Single handler for the record button, where branch order decides the action. Jump rope in video
 * mode runs the recognition session, photo mode takes a photo, an active recording is stopped, and
 * otherwise a new recording starts. A jump-rope press in video mode never reaches the plain
 * recording branches.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
internal fun onRecordButtonClick(
    jumpRopeEnabled: Boolean,
    exerciseView: TiduanExerciseProjectView,
    variantView: TiduanExerciseProjectVariantView?,
    mediaModeState: MutableState<TiduanRecordMediaMode>,
    jumpRopeOutputState: MutableState<TiduanJumpRopeCounterOutput?>,
    recognitionGenerationState: MutableState<Int?>,
    audioCueScheduler: TiduanJumpRopeAudioCueScheduler,
    feedbackCoordinator: TiduanJumpRopeFeedbackCoordinator,
    homeUiState: TiduanHomeUiState,
    hasCameraPermissionState: MutableState<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    mediaErrorState: MutableState<String?>,
    cameraLensFacingState: MutableIntState,
    videoDraftState: MutableState<TiduanLocalVideoDraft?>,
    scoreTextState: MutableState<String>,
    isFinishingState: MutableState<Boolean>,
    countingStartState: MutableState<Long?>,
    lastSampleTimestampMsState: MutableState<Double?>,
    burnInEventsState: MutableState<List<TiduanJumpRopeCountBurnInEvent>>,
    recognitionDraftState: MutableState<TiduanRecognitionResultDraft?>,
    runtimeState: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    prepareCountdownMs: Long,
    scope: CoroutineScope,
    frameAnalyzerState: MutableState<TiduanJumpRopeFrameAnalyzer?>,
    recordingElapsedMsState: MutableState<Long>,
    activeRecordingState: MutableState<Recording?>,
    manualStopRequestedState: MutableState<Boolean>,
    recordingLimitMsState: MutableState<Long?>,
    isRecordingState: MutableState<Boolean>,
    recordingStartedAtMsState: MutableState<Long?>,
    autoFilledScoreTextState: MutableState<String?>,
    executor: Executor,
    imageCaptureState: MutableState<ImageCapture?>,
    context: Context,
    selectedPhotoSlotIndexState: MutableIntState,
    photoSlotsState: MutableState<List<TiduanLocalPhotoDraft?>>,
    hasAudioPermissionState: MutableState<Boolean>,
    phaseState: MutableState<TiduanRecordingPhase>,
) {
    when {
        jumpRopeEnabled && mediaModeState.value == TiduanRecordMediaMode.Video -> {
            // The latest counter output decides the action; it is null before the first update of
            // a session and after a reset.
            val output = jumpRopeOutputState.value
            val phase = output?.phase
            // One button drives the whole session: a null recognition generation starts one, a
            // Counting phase finishes it, and any other state (no output yet, or a phase other
            // than Counting) resets it.
            when {
                // No session running yet: start counting.
                recognitionGenerationState.value == null -> startJumpRopeRecognition(
                    audioCueScheduler, feedbackCoordinator, homeUiState, exerciseView,
                    hasCameraPermissionState, permissionLauncher, videoCaptureState, mediaErrorState,
                    mediaModeState, cameraLensFacingState, videoDraftState, scoreTextState,
                    jumpRopeOutputState, isFinishingState, countingStartState, lastSampleTimestampMsState,
                    burnInEventsState, recognitionDraftState, runtimeState, recognitionGenerationState,
                )

                // The elapsed time for the result comes from the Counting phase itself, so
                // finishing always has a time even if the sample-timestamp state was never filled.
                output != null && phase is TiduanJumpRopeCounterPhase.Counting -> finishJumpRopeRecognition(
                    variantView, exerciseView, audioCueScheduler, prepareCountdownMs,
                    homeUiState, scope, runtimeState, isFinishingState,
                    frameAnalyzerState, countingStartState, recordingElapsedMsState, burnInEventsState,
                    cameraLensFacingState, recognitionDraftState, scoreTextState, activeRecordingState,
                    mediaErrorState, feedbackCoordinator, recognitionGenerationState, jumpRopeOutputState,
                    lastSampleTimestampMsState, manualStopRequestedState, recordingLimitMsState, isRecordingState,
                    recordingStartedAtMsState, autoFilledScoreTextState, videoDraftState, output,
                    phase.elapsedMs, lastSampleTimestampMsState.value ?: phase.elapsedMs,
                )

                else -> resetJumpRopeRecognitionSession(
                    audioCueScheduler, feedbackCoordinator, runtimeState, recognitionGenerationState,
                    jumpRopeOutputState, isFinishingState, countingStartState, lastSampleTimestampMsState,
                    burnInEventsState, recognitionDraftState, activeRecordingState, manualStopRequestedState,
                    recordingLimitMsState, isRecordingState, recordingStartedAtMsState, recordingElapsedMsState,
                    autoFilledScoreTextState, videoDraftState, true,
                )
            }
        }

        // In photo mode a press takes a photo even when jump rope is on, because the first branch
        // requires video mode.
        mediaModeState.value == TiduanRecordMediaMode.Photo -> captureCurrentPhoto(
            executor = executor,
            hasCameraPermission = hasCameraPermissionState,
            launcher = permissionLauncher,
            imageCaptureState = imageCaptureState,
            mediaError = mediaErrorState,
            context = context,
            selectedPhotoSlotIndex = selectedPhotoSlotIndexState,
            photoSlots = photoSlotsState,
        )

        // The active flag stays true until Finalize, so a second press while a stop is pending
        // calls stop with a handle that is already null, which does nothing.
        isRecordingState.value -> {
            if (exerciseView.exerciseType == "timing") {
                // Timing exercises take their score from the elapsed time at the moment of the
                // press. Finalize applies that score only when there is no recognition draft.
                autoFilledScoreTextState.value = tiduanMillisToScoreValue(recordingElapsedMsState.value, exerciseView.resultUnitCode)
            }
            stopVideoRecording(activeRecordingState)
        }

        else -> {
            // Non-timing exercises get the variant's time-based duration as the recording limit,
            // which may be null. Timing exercises record with no limit.
            val videoDurationLimitMs = if (exerciseView.exerciseType != "timing") tiduanTimeBasedVariantDurationMs(variantView) else null
            startVideoRecording(
                context = context,
                executor = executor,
                cameraGranted = hasCameraPermissionState,
                launcher = permissionLauncher,
                videoCaptureState = videoCaptureState,
                statusMessage = mediaErrorState,
                audioEnabled = hasAudioPermissionState,
                recordingStartedAtState = recordingStartedAtMsState,
                recordingElapsedMsState = recordingElapsedMsState,
                recordingLimitMs = recordingLimitMsState,
                manualStopRequested = manualStopRequestedState,
                recordingActive = isRecordingState,
                view = exerciseView,
                activeRecording = activeRecordingState,
                recognitionResult = recognitionDraftState,
                isFinishingState = isFinishingState,
                scoreText = scoreTextState,
                autoFilledScoreText = autoFilledScoreTextState,
                videoDraft = videoDraftState,
                recognitionGeneration = recognitionGenerationState,
                recognitionRuntimeState = runtimeState,
                recordingPhaseState = phaseState,
                limitMs = videoDurationLimitMs,
            )
        }
    }
}

// Leaves right away when nothing was entered; otherwise shows the confirmation flag.
@Suppress("LongMethod")
internal fun onConfirmClick(
    photoDraftsList: List<TiduanLocalPhotoDraft>,
    onClose: () -> Unit,
    videoDraftState: MutableState<TiduanLocalVideoDraft?>,
    scoreTextState: MutableState<String>,
    noteState: MutableState<String>,
    isRecordingState: MutableState<Boolean>,
    showDiscardDialogState: MutableState<Boolean>,
) {
    // Blank or whitespace-only score and note text count as empty, but an active recording counts
    // as input even when no draft has been saved yet.
    val hasInput = photoDraftsList.isNotEmpty() || videoDraftState.value != null ||
        scoreTextState.value.isNotBlank() || noteState.value.isNotBlank() ||
        isRecordingState.value
    // With input present, only the flag is set and onClose is not called, so the caller must
    // confirm through that flag to leave.
    if (hasInput) showDiscardDialogState.value = true else onClose()
}

/**
 * Each one-line setter below replaces the holder's value outright, with no check or
 * transformation, so any rule on the value is left to the caller.
 */
internal fun setRecordingPhase(s: MutableState<TiduanRecordingPhase>, v: TiduanRecordingPhase) { s.value = v }

internal fun setMediaMode(s: MutableState<TiduanRecordMediaMode>, v: TiduanRecordMediaMode) { s.value = v }

internal fun setTitleText(s: MutableState<String>, v: String) { s.value = v }

private fun setCountValue(s: MutableIntState, v: Int) { s.intValue = v }

private fun setNoteText(s: MutableState<String>, v: String) { s.value = v }

private fun setDescriptionText(s: MutableState<String>, v: String) { s.value = v }

private fun setPhotoDrafts(s: MutableState<List<TiduanLocalPhotoDraft>>, v: List<TiduanLocalPhotoDraft>) { s.value = v }

private fun setVideoDraft(s: MutableState<TiduanLocalVideoDraft?>, v: TiduanLocalVideoDraft?) { s.value = v }

private fun setStatusText(s: MutableState<String>, v: String) { s.value = v }

internal fun setImageCapture(s: MutableState<ImageCapture?>, v: ImageCapture?) { s.value = v }

internal fun setVideoCapture(s: MutableState<VideoCapture<Recorder>?>, v: VideoCapture<Recorder>?) { s.value = v }

internal fun setIndexValue(s: MutableIntState, v: Int) { s.intValue = v }

/**
 * Only the recording handle is written; stopping the recording is up to the caller, as
 * onStopRecording does before clearing it.
 */
private fun setRecording(s: MutableState<Recording?>, v: Recording?) { s.value = v }

/**
 * handleJumpRopeRecognitionUpdate writes the counting start inside the video through this setter,
 * once per session.
 */
private fun setStartTimeMs(s: MutableState<Long?>, v: Long?) { s.value = v }

private fun setScoreText(s: MutableState<String>, v: String) { s.value = v }

private fun setDurationMs(s: MutableState<Long?>, v: Long?) { s.value = v }

internal fun setMessage(s: MutableState<String?>, v: String?) { s.value = v }

/**
 * onSubmissionCreated sets the first progress stage through this setter before its coroutine
 * starts.
 */
internal fun setSubmissionProgress(s: MutableState<TiduanRecordSubmissionProgress?>, v: TiduanRecordSubmissionProgress?) { s.value = v }

private fun setPendingCount(s: MutableState<Int?>, v: Int?) { s.value = v }

/**
 * Holds the latest counter output, which the record button reads to choose between finishing and
 * resetting a session.
 */
private fun setJumpRopeOutput(s: MutableState<TiduanJumpRopeCounterOutput?>, v: TiduanJumpRopeCounterOutput?) { s.value = v }

private fun setElapsedMs(s: MutableState<Long?>, v: Long?) { s.value = v }

/**
 * handleJumpRopeRecognitionUpdate stores each update's sample timestamp in milliseconds through
 * this setter.
 */
private fun setElapsedSeconds(s: MutableState<Double?>, v: Double?) { s.value = v }

/**
 * The burn-in list is replaced as a whole, so observers see a new list each time events are
 * merged.
 */
private fun setBurnInEvents(s: MutableState<List<TiduanJumpRopeCountBurnInEvent>>, v: List<TiduanJumpRopeCountBurnInEvent>) { s.value = v }

private fun setRecognitionResult(s: MutableState<TiduanRecognitionResultDraft?>, v: TiduanRecognitionResultDraft?) { s.value = v }

private fun setRecognitionRuntime(s: MutableState<TiduanJumpRopeRecognitionRuntime?>, v: TiduanJumpRopeRecognitionRuntime?) { s.value = v }

private fun setFrameAnalyzer(s: MutableState<TiduanJumpRopeFrameAnalyzer?>, v: TiduanJumpRopeFrameAnalyzer?) { s.value = v }

private fun setSelectedIds(s: MutableState<Set<String>>, v: Set<String>) { s.value = v }
