package com.elberia.tiduan.feature.home

import android.content.Context
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCountBurnInEvent
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterOutput
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackCoordinator
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackEvent
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import java.io.File
import java.util.concurrent.Executor

private fun startVideoRecording(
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
    countingActiveState: MutableState<Boolean>,
    scoreText: MutableState<String>,
    manualScoreText: MutableState<String?>,
    videoDraft: MutableState<TiduanLocalVideoDraft?>,
    recognitionCount: MutableState<Int?>,
    recognitionRuntimeState: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    recordingPhaseState: MutableState<TiduanRecordingPhase>,
    limitMs: Long? = null,
) {
    if (cameraGranted.value.not()) return requestCameraPermissions(launcher)
    val capture = videoCaptureState.value ?: return statusMessage.let { it.value = "相机还在准备中，请稍后再试。"; Unit }
    // On failure nothing has been changed yet, so the screen keeps its previous state.
    val outputFile: File = context.runCatching { createTiduanSharedCacheFile(context, "shared_videos", tiduanVideoFileName()) }.getOrElse { statusMessage.value = "无法准备视频文件。"; return }
    // Audio is added only when enabled.
    val pendingRecording = capture.output.prepareRecording(context, FileOutputOptions.Builder(outputFile).build()).run { if (audioEnabled.value) withAudioEnabled() else this }
    // Uses the monotonic clock so elapsed time is unaffected by wall-clock changes.
    recordingStartedAtState.value = SystemClock.elapsedRealtime()
    recordingElapsedMsState.value = 0L
    recordingLimitMs.value = limitMs
    manualStopRequested.value = false
    recordingActive.value = true
    // The Finalize callback runs on the executor and always clears the active-recording state
    // first, so the screen leaves the recording state whether the file is kept, discarded or
    // failed.
    activeRecording.value = pendingRecording.start(executor) { event ->
        if (event is VideoRecordEvent.Finalize) {
            // Read before anything is cleared, because the timing fallback below scores from it.
            val elapsed = recordingElapsedMsState.value
            recordingActive.value = false
            recordingStartedAtState.value = null
            activeRecording.value = null
            recordingLimitMs.value = null
            // Taken before the state is nulled so the result can still be attached to the video
            // draft.
            val recognitionResultDraft = recognitionResult.value
            recognitionResult.value = null
            // A stop requested by a retake or reset discards the finished file.
            if (manualStopRequested.value) {
                // Cleared here so the next recording's Finalize is not discarded as well.
                manualStopRequested.value = false
                countingActiveState.value = false
                return@start
            }
            if (!event.hasError()) {
                if (recognitionResultDraft != null) {
                    scoreText.value = tiduanRecognitionResultText(recognitionResultDraft.resultValue)
                }
                // Score precedence: a recognition result wins, then a manually entered score,
                // then, for timing exercises with an empty score, the elapsed recording time.
                if (recognitionResultDraft == null && manualScoreText.value != null) {
                    scoreText.value = manualScoreText.value.orEmpty()
                } else if (recognitionResultDraft == null && view.exerciseType == "timing" && scoreText.value.isBlank()) {
                    scoreText.value = tiduanMillisToScoreValue(elapsed, view.resultUnitCode)
                }
                manualScoreText.value = null
                val fileUri = tiduanFileProviderUri(context, outputFile).toString()
                videoDraft.value = TiduanLocalVideoDraft(fileUri, outputFile.name, "video/mp4", recognitionResultDraft)
                recognitionCount.value = null
                countingActiveState.value = false
                // Recognition stops once a finished video has been accepted.
                recognitionRuntimeState.value?.cancel()
                recordingPhaseState.value = TiduanRecordingPhase.Result
                return@start
            }
            countingActiveState.value = false
            manualScoreText.value = null
            // On error the phase is left unchanged and the file is not turned into a draft.
            statusMessage.value = event.cause?.message ?: "录像失败，请重试。"
        }
    }
}

/**
 * Unlike a retake, this does not raise the discard flag, so Finalize keeps the file and moves to
 * the result phase.
 */
private fun stopVideoRecording(activeRecording: MutableState<Recording?>) {
    activeRecording.value?.stop()
    activeRecording.value = null
}

private fun resetJumpRopeRecognitionSession(
    feedbackScheduler: TiduanJumpRopeAudioCueScheduler,
    feedbackCoordinator: TiduanJumpRopeFeedbackCoordinator,
    recognitionRuntimeState: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    recognitionCount: MutableState<Int?>,
    jumpRopeCounterOutput: MutableState<TiduanJumpRopeCounterOutput?>,
    countingActiveState: MutableState<Boolean>,
    countingStartedAtState: MutableState<Long?>,
    jumpRopeRoundCompletedAt: MutableState<Double?>,
    jumpRopeBurnInEvents: MutableState<List<TiduanJumpRopeCountBurnInEvent>>,
    recognitionResult: MutableState<TiduanRecognitionResultDraft?>,
    activeRecording: MutableState<Recording?>,
    manualStopRequested: MutableState<Boolean>,
    recordingLimitMs: MutableState<Long?>,
    recordingActive: MutableState<Boolean>,
    recordingStartedAtState: MutableState<Long?>,
    recordingElapsedMsState: MutableState<Long>,
    manualScoreText: MutableState<String?>,
    videoDraft: MutableState<TiduanLocalVideoDraft?>,
    clearRecording: Boolean,
) {
    // Cancelled before the counters are reset so a running session cannot write into the cleared
    // state.
    recognitionRuntimeState.value?.cancel()
    feedbackScheduler.reset()
    feedbackCoordinator.reset()
    recognitionCount.value = null
    jumpRopeCounterOutput.value = null
    countingActiveState.value = false
    countingStartedAtState.value = null
    jumpRopeRoundCompletedAt.value = null
    jumpRopeBurnInEvents.value = emptyList()
    recognitionResult.value = null
    if (clearRecording) {
        // The flag is raised only when a recording exists, since only then will a Finalize event
        // arrive to clear it. It must be set before stop() because the callback reads it.
        manualStopRequested.value = activeRecording.value != null
        activeRecording.value?.stop()
        activeRecording.value = null
        recordingLimitMs.value = null
        recordingActive.value = false
        recordingStartedAtState.value = null
        recordingElapsedMsState.value = 0L
        manualScoreText.value = null
        videoDraft.value = null
    } else {
        // Keeps the recording; the flag is lowered so its Finalize is not treated as a discard.
        manualStopRequested.value = false
    }
}

private fun retakeCurrentRecording(
    restartRecognition: Boolean,
    feedbackScheduler: TiduanJumpRopeAudioCueScheduler,
    feedbackCoordinator: TiduanJumpRopeFeedbackCoordinator,
    recognitionRuntimeState: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    recognitionCount: MutableState<Int?>,
    jumpRopeCounterOutput: MutableState<TiduanJumpRopeCounterOutput?>,
    countingActiveState: MutableState<Boolean>,
    countingStartedAtState: MutableState<Long?>,
    jumpRopeRoundCompletedAt: MutableState<Double?>,
    jumpRopeBurnInEvents: MutableState<List<TiduanJumpRopeCountBurnInEvent>>,
    recognitionResult: MutableState<TiduanRecognitionResultDraft?>,
    activeRecording: MutableState<Recording?>,
    manualStopRequested: MutableState<Boolean>,
    recordingLimitMs: MutableState<Long?>,
    recordingActive: MutableState<Boolean>,
    recordingStartedAtState: MutableState<Long?>,
    recordingElapsedMsState: MutableState<Long>,
    manualScoreText: MutableState<String?>,
    videoDraft: MutableState<TiduanLocalVideoDraft?>,
    mediaMode: MutableState<TiduanRecordMediaMode>,
    photoDrafts: MutableState<List<TiduanLocalPhotoDraft?>>,
    photoSlotIndex: MutableIntState,
) {
    // Restarting recognition also drops any recording and video draft, and leaves photo drafts
    // alone.
    if (restartRecognition) {
        resetJumpRopeRecognitionSession(
            feedbackScheduler,
            feedbackCoordinator,
            recognitionRuntimeState,
            recognitionCount,
            jumpRopeCounterOutput,
            countingActiveState,
            countingStartedAtState,
            jumpRopeRoundCompletedAt,
            jumpRopeBurnInEvents,
            recognitionResult,
            activeRecording,
            manualStopRequested,
            recordingLimitMs,
            recordingActive,
            recordingStartedAtState,
            recordingElapsedMsState,
            manualScoreText,
            videoDraft,
            clearRecording = true,
        )
        return
    }
    if (mediaMode.value == TiduanRecordMediaMode.Photo) {
        val nextPhotos = photoDrafts.value.toMutableList()
        // The index is clamped to 0..8. The list needs at least nine entries or the assignment
        // throws.
        nextPhotos[photoSlotIndex.intValue.coerceIn(0, 8)] = null
        // A new list is assigned rather than mutating the old one, so state readers see the
        // change.
        photoDrafts.value = nextPhotos
        return
    }
    // Set before stop() so the Finalize callback discards the finished file instead of producing a
    // result.
    manualStopRequested.value = true
    activeRecording.value?.stop()
    activeRecording.value = null
    recordingLimitMs.value = null
    recordingActive.value = false
    recordingStartedAtState.value = null
    recordingElapsedMsState.value = 0L
    manualScoreText.value = null
    videoDraft.value = null
}

private fun startJumpRopeRecognition(
    feedbackScheduler: TiduanJumpRopeAudioCueScheduler,
    feedbackCoordinator: TiduanJumpRopeFeedbackCoordinator,
    state: TiduanHomeUiState,
    view: TiduanExerciseProjectView,
    cameraGranted: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    statusMessage: MutableState<String?>,
    mediaMode: MutableState<TiduanRecordMediaMode>,
    photoSlotIndex: MutableIntState,
    videoDraft: MutableState<TiduanLocalVideoDraft?>,
    scoreText: MutableState<String>,
    jumpRopeCounterOutput: MutableState<TiduanJumpRopeCounterOutput?>,
    countingActiveState: MutableState<Boolean>,
    countingStartedAtState: MutableState<Long?>,
    jumpRopeRoundCompletedAt: MutableState<Double?>,
    jumpRopeBurnInEvents: MutableState<List<TiduanJumpRopeCountBurnInEvent>>,
    recognitionResult: MutableState<TiduanRecognitionResultDraft?>,
    recognitionRuntimeState: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    recognitionCount: MutableState<Int?>,
) {
    if (cameraGranted.value.not()) return requestCameraPermissions(launcher)
    // Only checks that the camera is ready; recording itself is not started here.
    videoCaptureState.value ?: return statusMessage.let { it.value = "相机还在准备中，请稍后再试。"; Unit }
    mediaMode.value = TiduanRecordMediaMode.Video
    photoSlotIndex.intValue = 0
    videoDraft.value = null
    scoreText.value = ""
    feedbackScheduler.reset()
    feedbackCoordinator.reset()
    jumpRopeCounterOutput.value = null
    countingActiveState.value = false
    countingStartedAtState.value = null
    jumpRopeRoundCompletedAt.value = null
    jumpRopeBurnInEvents.value = emptyList()
    recognitionResult.value = null
    // Null when no recognition runtime exists; otherwise the count the runtime starts from.
    recognitionCount.value = recognitionRuntimeState.value?.begin(state.jumpRopeRecognitionSensitivity)
    // The first cue is for person detection, and cues are active only when the recognition type is
    // "jump_rope".
    feedbackScheduler.perform(feedbackCoordinator.actions(TiduanJumpRopeFeedbackEvent(active = view.recognitionType == "jump_rope", detectedAtMillis = System.currentTimeMillis(), phase = TiduanJumpRopeFeedbackEvent.Phase.DetectingPerson)))
}
