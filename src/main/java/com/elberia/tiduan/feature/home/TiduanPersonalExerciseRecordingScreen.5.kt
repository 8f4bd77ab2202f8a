package com.elberia.tiduan.feature.home

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCountBurnInEvent
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterOutput
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterPhase
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackCoordinator
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope

private fun onPhotoOrVideoPickClick(
    jumpRopeEnabled: Boolean,
    videoLauncher: ManagedActivityResultLauncher<String, Any?>,
    mediaModeState: MutableState<TiduanRecordMediaMode>,
    remainingCapacity: Int,
    imagePickerLauncher: ManagedActivityResultLauncher<String, Any?>,
    multiImagePickerLauncher: ManagedActivityResultLauncher<String, Any?>,
    messageState: MutableState<String?>,
) {
    // Photo mode is checked first, so photos can still be picked while jump rope recognition is
    // enabled; only the video picker is blocked.
    when {
        readMediaMode(mediaModeState) == TiduanRecordMediaMode.Photo -> launchPhotoPickerForRemainingCapacity(
            remainingCapacity = remainingCapacity,
            imagePickerLauncher = imagePickerLauncher,
            multiImagePickerLauncher = multiImagePickerLauncher,
            messageState = messageState
        )

        // Jump rope counting needs the live camera feed, so in video mode this shows a message
        // instead of opening the gallery picker.
        jumpRopeEnabled -> setMessage(messageState, "跳绳识别需要使用实时摄像头录制。")
        else -> videoLauncher.launch("video/*")
    }
}

/**
 * The order of the branches matters: jump rope in video mode takes over the button, photo mode
 * captures a still, and only then does the button toggle a plain video recording on or off.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
private fun onRecordButtonClick(
    jumpRopeEnabled: Boolean,
    exerciseView: TiduanExerciseProjectView,
    variantView: TiduanExerciseProjectVariantView,
    mediaModeState: MutableState<TiduanRecordMediaMode>,
    jumpRopeOutputState: MutableState<TiduanJumpRopeCounterOutput?>,
    pendingCountState: MutableState<Int?>,
    audioCueScheduler: TiduanJumpRopeAudioCueScheduler,
    feedbackCoordinator: TiduanJumpRopeFeedbackCoordinator,
    homeUiState: TiduanHomeUiState,
    sessionState: MutableState<TiduanSupabaseSession>,
    videoLauncher: ManagedActivityResultLauncher<String, Any?>,
    recordingState: MutableState<TiduanRecordingPhase>,
    recordingRefState: MutableState<Any?>,
    countdownState: MutableIntState,
    phaseState: MutableState<TiduanJumpRopeCounterPhase?>,
    progressState: MutableState<Double?>,
    errorState: MutableState<String?>,
    scoreState: MutableState<Double?>,
    elapsedSecondsState: MutableState<Double?>,
    recordingHandleState: MutableState<Any?>,
    captureState: MutableState<Any?>,
    draftState: MutableState<TiduanLocalVideoDraft?>,
    timeLimitMs: Long,
    scope: CoroutineScope,
    photoDraftsState: MutableState<List<TiduanLocalPhotoDraft>>,
    durationState: MutableState<Long>,
    activeRecordingState: MutableState<Recording?>,
    flagState: MutableState<Boolean>,
    stageState: MutableState<Int>,
    isRecordingState: MutableState<Boolean>,
    countState: MutableState<Int>,
    scoreTextState: MutableState<String>,
    executor: Executor,
    captureHolderState: MutableState<ImageCapture?>,
    context: Context,
    pendingIntState: MutableIntState,
    uiState: MutableState<TiduanLocalPhotoDraft?>,
    startState: MutableState<Long?>,
    pendingDurationState: MutableState<Long?>,
) {
    when {
        // Jump rope handling applies only in video mode; with jump rope enabled in photo mode, the
        // button still takes a photo.
        jumpRopeEnabled && mediaModeState.value == TiduanRecordMediaMode.Video -> {
            val output = jumpRopeOutputState.value
            val phase = output?.phase
            // One button drives the whole session: a null pending count starts one, a Counting
            // phase finishes it, and any other state (no output yet, or a phase other than
            // Counting) resets it.
            when {
                // No session running yet: start counting.
                pendingCountState.value == null -> startJumpRopeRecognition(
                    audioCueScheduler, feedbackCoordinator, homeUiState, exerciseView,
                    sessionState, videoLauncher, recordingState, recordingRefState,
                    mediaModeState, countdownState, phaseState, progressState,
                    jumpRopeOutputState, errorState, scoreState, elapsedSecondsState,
                    recordingHandleState, captureState, draftState, pendingCountState,
                )

                // The elapsed time for the result comes from the Counting phase itself, so
                // finishing always has a time even if the elapsed-seconds state was never filled.
                output != null && phase is TiduanJumpRopeCounterPhase.Counting -> finishJumpRopeRecognition(
                    variantView, exerciseView, audioCueScheduler, timeLimitMs,
                    homeUiState, scope, draftState, errorState,
                    photoDraftsState, scoreState, durationState, recordingHandleState,
                    countdownState, captureState, progressState, activeRecordingState,
                    recordingRefState, feedbackCoordinator, pendingCountState, jumpRopeOutputState,
                    elapsedSecondsState, flagState, stageState, isRecordingState,
                    countState, scoreTextState, phaseState, output,
                    phase.elapsedMs, elapsedSecondsState.value ?: phase.elapsedMs,
                )

                else -> resetJumpRopeRecognitionSession(
                    audioCueScheduler, feedbackCoordinator, draftState, pendingCountState,
                    jumpRopeOutputState, errorState, scoreState, elapsedSecondsState,
                    recordingHandleState, captureState, activeRecordingState, flagState,
                    stageState, isRecordingState, countState, durationState,
                    scoreTextState, phaseState, true,
                )
            }
        }

        // A still is captured only when not in jump rope video mode, because that case is handled
        // above.
        mediaModeState.value == TiduanRecordMediaMode.Photo -> captureCurrentPhoto(
            executor = executor,
            sessionState = sessionState,
            videoLauncher = videoLauncher,
            captureHolderState = captureHolderState,
            recordingRefState = recordingRefState,
            context = context,
            pendingIntState = pendingIntState,
            uiState = uiState,
        )

        // A second press while recording stops the recording; a new one is never started here.
        isRecordingState.value -> {
            // For timing exercises the score is the recorded duration, so it is stored from the
            // current duration before the recording stops.
            if (exerciseView.exerciseType == "timing") {
                scoreTextState.value = tiduanMillisToScoreValue(durationState.value, exerciseView.resultUnitCode)
            }
            stopVideoRecording(activeRecordingState)
        }

        else -> {
            // Timing exercises get no length limit because the user ends them and their duration
            // is the result; other exercises take their limit from the variant, which may also be
            // null.
            val videoDurationLimitMs = if (exerciseView.exerciseType != "timing") tiduanTimeBasedVariantDurationMs(variantView) else null
            startVideoRecording(
                context = context,
                executor = executor,
                sessionState = sessionState,
                videoLauncher = videoLauncher,
                recordingState = recordingState,
                recordingRefState = recordingRefState,
                startState = startState,
                countState = countState,
                durationState = durationState,
                stageState = stageState,
                flagState = flagState,
                isRecordingState = isRecordingState,
                exerciseView = exerciseView,
                activeRecordingState = activeRecordingState,
                captureState = captureState,
                errorState = errorState,
                progressState = progressState,
                scoreTextState = scoreTextState,
                phaseState = phaseState,
                pendingCountState = pendingCountState,
                draftState = draftState,
                pendingDurationState = pendingDurationState,
                videoDurationLimitMs = videoDurationLimitMs,
            )
        }
    }
}

// Leaves right away when nothing was entered; otherwise shows the confirmation flag.
@Suppress("LongMethod")
private fun onConfirmClick(
    photoDraftsList: List<TiduanLocalPhotoDraft>,
    onConfirm: () -> Unit,
    videoDraftState: MutableState<TiduanLocalVideoDraft?>,
    titleState: MutableState<String>,
    noteState: MutableState<String>,
    isRecordingState: MutableState<Boolean>,
    errorVisibleState: MutableState<Boolean>,
) {
    // Blank or whitespace-only title and note text count as empty, but an active recording counts
    // as input even when no draft has been saved yet.
    val hasInput = photoDraftsList.isNotEmpty() || videoDraftState.value != null ||
        titleState.value.isNotBlank() || noteState.value.isNotBlank() ||
        isRecordingState.value
    // With input present, only the flag is set and onConfirm is not called, so the caller must
    // confirm through that flag to leave.
    if (hasInput) errorVisibleState.value = true else onConfirm()
}

/**
 * These setters only assign a value; they add no checks, so callers must pass values that are
 * already valid.
 */
private fun setRecordingPhase(s: MutableState<TiduanRecordingPhase>, v: TiduanRecordingPhase) { s.value = v }

private fun setMediaMode(s: MutableState<TiduanRecordMediaMode>, v: TiduanRecordMediaMode) { s.value = v }

private fun setTitleText(s: MutableState<String>, v: String) { s.value = v }

/**
 * MutableIntState is written through intValue, which stores the Int without boxing.
 */
private fun setCountValue(s: MutableIntState, v: Int) { s.intValue = v }

private fun setNoteText(s: MutableState<String>, v: String) { s.value = v }

private fun setDescriptionText(s: MutableState<String>, v: String) { s.value = v }

private fun setPhotoDrafts(s: MutableState<List<TiduanLocalPhotoDraft>>, v: List<TiduanLocalPhotoDraft>) { s.value = v }

private fun setVideoDraft(s: MutableState<TiduanLocalVideoDraft?>, v: TiduanLocalVideoDraft?) { s.value = v }

private fun setStatusText(s: MutableState<String>, v: String) { s.value = v }

private fun setImageCapture(s: MutableState<ImageCapture?>, v: ImageCapture?) { s.value = v }

private fun setVideoCapture(s: MutableState<VideoCapture<Recorder>?>, v: VideoCapture<Recorder>?) { s.value = v }

private fun setIndexValue(s: MutableIntState, v: Int) { s.intValue = v }

private fun setRecording(s: MutableState<Recording?>, v: Recording?) { s.value = v }

private fun setStartTimeMs(s: MutableState<Long?>, v: Long?) { s.value = v }

private fun setScoreText(s: MutableState<String>, v: String) { s.value = v }

private fun setDurationMs(s: MutableState<Long?>, v: Long?) { s.value = v }

internal fun setMessage(s: MutableState<String?>, v: String?) { s.value = v }

internal fun setSubmissionProgress(s: MutableState<TiduanRecordSubmissionProgress>, v: TiduanRecordSubmissionProgress) { s.value = v }

private fun setPendingCount(s: MutableState<Int?>, v: Int?) { s.value = v }

private fun setJumpRopeOutput(s: MutableState<TiduanJumpRopeCounterOutput?>, v: TiduanJumpRopeCounterOutput?) { s.value = v }

private fun setElapsedMs(s: MutableState<Long?>, v: Long?) { s.value = v }

private fun setElapsedSeconds(s: MutableState<Double?>, v: Double?) { s.value = v }

private fun setBurnInEvents(s: MutableState<List<TiduanJumpRopeCountBurnInEvent>>, v: List<TiduanJumpRopeCountBurnInEvent>) { s.value = v }

private fun setRecognitionResult(s: MutableState<TiduanRecognitionResultDraft?>, v: TiduanRecognitionResultDraft?) { s.value = v }

private fun setRecognitionRuntime(s: MutableState<TiduanJumpRopeRecognitionRuntime?>, v: TiduanJumpRopeRecognitionRuntime?) { s.value = v }

private fun setFrameAnalyzer(s: MutableState<TiduanJumpRopeFrameAnalyzer?>, v: TiduanJumpRopeFrameAnalyzer?) { s.value = v }

private fun setSelectedIds(s: MutableState<Set<String>>, v: Set<String>) { s.value = v }
