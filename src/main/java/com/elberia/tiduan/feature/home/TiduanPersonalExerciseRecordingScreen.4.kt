package com.elberia.tiduan.feature.home

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elberia.tiduan.core.cache.TiduanLocalRecordingStore
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCountBurnInEvent
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterOutput
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterPhase
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackCoordinator
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackEvent
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeCountBurnInEvents
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeTargetProgress
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeVariantDurationMs
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.feature.profile.TiduanExerciseRecordCreateResultSubmission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.Executor

// This part of the screen's file handles jump-rope recognition updates and the
// recording callbacks. It uses these members declared in other parts:
// fun currentRecording(state: MutableState<Recording?>): Recording?
// fun setRecording(state: MutableState<Recording?>, recording: Recording?)
// fun setStopRequested(state: MutableState<Boolean>, value: Boolean)
// fun isSubmitting(state: MutableState<Boolean>): Boolean
// fun frameTimeMs(state: MutableState<Long>): Long
// fun setUploadActive(state: MutableState<Boolean>, value: Boolean)
// fun setSubmissionProgress(state: MutableState<TiduanRecordSubmissionProgress?>, progress: TiduanRecordSubmissionProgress?)
// fun setRecognitionActive(state: MutableState<Boolean>, value: Boolean)
// fun countdownRemaining(state: MutableState<Int?>): Int?
// fun isStopRequested(state: MutableState<Boolean>): Boolean
// fun countingStartMs(state: MutableState<Long?>): Long?
// fun setCounterOutput(state: MutableState<TiduanJumpRopeCounterOutput?>, output: TiduanJumpRopeCounterOutput?)
// fun setCountingStartMs(state: MutableState<Long?>, value: Long?)
// fun setSampleTimestampMs(state: MutableState<Double?>, value: Double?)
// fun burnInEvents(state: MutableState<List<TiduanJumpRopeCountBurnInEvent>>): List<TiduanJumpRopeCountBurnInEvent>
// fun setBurnInEvents(state: MutableState<List<TiduanJumpRopeCountBurnInEvent>>, events: List<TiduanJumpRopeCountBurnInEvent>)
// fun recognitionRuntime(state: MutableState<TiduanJumpRopeRecognitionRuntime?>): TiduanJumpRopeRecognitionRuntime?
// fun jumpRopeFeedbackPhase(output: TiduanJumpRopeCounterOutput, d: Double?): TiduanJumpRopeFeedbackEvent.Phase
// startVideoRecording and finishJumpRopeRecognition are declared elsewhere.

private fun handleJumpRopeRecognitionUpdate(
    update: TiduanJumpRopeRecognitionUpdate,
    isRecordingActive: Boolean,
    projectView: TiduanExerciseProjectView,
    variantView: TiduanExerciseProjectVariantView?,
    scheduler: TiduanJumpRopeAudioCueScheduler,
    coordinator: TiduanJumpRopeFeedbackCoordinator,
    countdownState: MutableState<Int?>,
    stopRequestedState: MutableState<Boolean>,
    runtimeState: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    sampleTimestampState: MutableState<Double?>,
    counterOutputState: MutableState<TiduanJumpRopeCounterOutput?>,
    countingStartState: MutableState<Long?>,
    frameTimeState: MutableState<Long>,
    burnInEventsState: MutableState<List<TiduanJumpRopeCountBurnInEvent>>,
    submittingState: MutableState<Boolean>,
    recordingState: MutableState<Recording?>,
    videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    outputPathState: MutableState<String?>,
    recordStartState: MutableState<Long>,
    elapsedStartState: MutableState<Long>,
    uploadPendingState: MutableState<Boolean>,
    recognitionDraftState: MutableState<TiduanRecognitionResultDraft?>,
    scope: CoroutineScope,
    context: Context,
    uiState: TiduanHomeUiState,
    scale: Long,
    executor: Executor,
    videoStartState: MutableState<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    nameState: MutableState<String>,
    pathState: MutableState<String>,
    videoDraftState: MutableState<TiduanLocalVideoDraft?>,
    frameAnalyzerState: MutableState<TiduanJumpRopeFrameAnalyzer?>,
    phaseState: MutableState<TiduanRecordingPhase>,
    frameIndexState: MutableIntState,
    finalizingState: MutableState<Boolean>,
) {
    // Updates are dropped unless recording is active, a countdown value is present and no stop was
    // requested. The stop check keeps late updates from starting a new video or finishing the
    // session a second time.
    if (!isRecordingActive || countdownRemaining(countdownState) == null || isStopRequested(stopRequestedState)) return
    // The delivery lag is recorded only for updates that passed the guard, and only when a runtime
    // exists.
    recognitionRuntime(runtimeState)?.recordMainDeliveryLag(update)
    val output = update.output
    setSampleTimestampMs(sampleTimestampState, update.sampleTimestampMs)
    setCounterOutput(counterOutputState, output)
    // Before counting, the UI time is the current frame time. During counting, it is the counting
    // start plus the phase elapsed time: start 12000 and elapsed 3500 give 15500. On the first
    // Counting update the start is not yet set, so this is null.
    val uiElapsedMs = when (val phase = output.phase) {
        TiduanJumpRopeCounterPhase.DetectingPerson,
        is TiduanJumpRopeCounterPhase.Preparing -> frameTimeMs(frameTimeState).toDouble()
        is TiduanJumpRopeCounterPhase.Counting -> {
            countingStartMs(countingStartState)?.let { (it + phase.elapsedMs).toDouble() }
        }
    }
    TiduanJumpRopeAndroidDiagnostics.logUiUpdate(
        renderedBurnInEventCount = burnInEvents(burnInEventsState).size,
        latestRenderedCount = burnInEvents(burnInEventsState).lastOrNull()?.count,
        output = output,
        uiTimestampMs = frameTimeMs(frameTimeState),
        sampleTimestampMs = update.sampleTimestampMs,
        elapsedMs = uiElapsedMs,
    )
    // A duration target applies only to the "jump_rope" recognition type. Otherwise it is null, so
    // only a count target can end the session and the feedback phase gets no duration.
    val targetDurationMs = variantView?.tiduanJumpRopeVariantDurationMs()?.takeIf { _ ->
        projectView.recognitionType == "jump_rope"
    }
    // Speech is tied to the same recognition type check as the duration target. The timestamp is
    // wall-clock time, not the frame or sample time.
    val feedbackEvents = coordinator.actions(
        TiduanJumpRopeFeedbackEvent(
            jumped = output.didCountJump,
            startedCounting = output.didStartCounting,
            speechEnabled = projectView.recognitionType == "jump_rope",
            timestampMs = System.currentTimeMillis(),
            phase = jumpRopeFeedbackPhase(output, targetDurationMs),
        ),
    )
    // Feedback is performed before the phase handling below. This means the update that ends the
    // session still plays its cues before finishJumpRopeRecognition runs.
    scheduler.perform(feedbackEvents)
    when (val phase = output.phase) {
        // No video is started while no person is detected.
        TiduanJumpRopeCounterPhase.DetectingPerson -> {}
        is TiduanJumpRopeCounterPhase.Preparing -> {
            // Start the video shortly before counting begins.
            if (phase.remainingMs <= 500.0 && !isSubmitting(submittingState) && currentRecording(recordingState) == null) {
                // The video starts once 500 ms or less remain. The null-recording check makes
                // repeated Preparing updates start it only once.
                startVideoRecording(
                    context = context,
                    executor = executor,
                    started = videoStartState,
                    launcher = permissionLauncher,
                    videoCaptureState = videoCaptureState,
                    outputPathState = outputPathState,
                    finalizingState = finalizingState,
                    recordStartState = recordStartState,
                    frameTimeState = frameTimeState,
                    elapsedStartState = elapsedStartState,
                    pendingUploadState = uploadPendingState,
                    submittingState = submittingState,
                    projectView = projectView,
                    recordingState = recordingState,
                    recognitionDraftState = recognitionDraftState,
                    stopRequestedState = stopRequestedState,
                    nameState = nameState,
                    pathState = pathState,
                    videoDraftState = videoDraftState,
                    countdownState = countdownState,
                    runtimeState = runtimeState,
                    phaseState = phaseState,
                )
            }
        }
        is TiduanJumpRopeCounterPhase.Counting -> {
            // This starts the video when counting is reached without one. An example is when no
            // Preparing update arrived inside the last 500 ms. The submitting and null-recording
            // checks prevent a second recording.
            if (!isSubmitting(submittingState) && currentRecording(recordingState) == null) {
                startVideoRecording(
                    context = context,
                    executor = executor,
                    started = videoStartState,
                    launcher = permissionLauncher,
                    videoCaptureState = videoCaptureState,
                    outputPathState = outputPathState,
                    finalizingState = finalizingState,
                    recordStartState = recordStartState,
                    frameTimeState = frameTimeState,
                    elapsedStartState = elapsedStartState,
                    pendingUploadState = uploadPendingState,
                    submittingState = submittingState,
                    projectView = projectView,
                    recordingState = recordingState,
                    recognitionDraftState = recognitionDraftState,
                    stopRequestedState = stopRequestedState,
                    nameState = nameState,
                    pathState = pathState,
                    videoDraftState = videoDraftState,
                    countdownState = countdownState,
                    runtimeState = runtimeState,
                    phaseState = phaseState,
                )
            }
            // The counting start is fixed on the first Counting update and never moved. It is set
            // only after uiElapsedMs was computed above.
            if (countingStartMs(countingStartState) == null) setCountingStartMs(countingStartState, frameTimeMs(frameTimeState))
            // The whole list is replaced with events derived from this output and the events
            // already shown.
            setBurnInEvents(
                burnInEventsState,
                tiduanJumpRopeCountBurnInEvents(
                    output = output,
                    existingEvents = burnInEvents(burnInEventsState),
                ),
            )
            // This is null when there is no variant, which disables the count-based stop.
            val targetProgress = variantView?.let {
                tiduanJumpRopeTargetProgress(
                    recognitionType = projectView.recognitionType,
                    variant = it,
                    currentCount = output.count,
                )
            }
            // The duration target wins over the count target. When the duration is reached, the
            // target value is reported rather than the actual elapsed time: target 60000 with
            // elapsed 60120 gives 60000. When only the count target is complete, the actual
            // elapsed time is used. Null means keep counting.
            val stopElapsedMs = targetDurationMs
                ?.takeIf { target -> phase.elapsedMs >= target }
                ?: targetProgress?.takeIf { progress -> progress.isComplete }?.let { phase.elapsedMs }
            if (stopElapsedMs != null) {
                finishJumpRopeRecognition(
                    variantView = variantView,
                    projectView = projectView,
                    scheduler = scheduler,
                    scope = scope,
                    uiState = uiState,
                    scale = scale,
                    runtimeState = runtimeState,
                    stopRequestedState = stopRequestedState,
                    frameAnalyzerState = frameAnalyzerState,
                    countingStartState = countingStartState,
                    frameTimeState = frameTimeState,
                    burnInEventsState = burnInEventsState,
                    recordingState = recordingState,
                    recordStartState = recordStartState,
                    outputPathState = outputPathState,
                    nameState = nameState,
                    pathState = pathState,
                    videoDraftState = videoDraftState,
                    frameIndexState = frameIndexState,
                    output = output,
                    sampleTimestampMs = update.sampleTimestampMs,
                    elapsedMs = stopElapsedMs,
                    coordinator = coordinator,
                    recognitionDraftState = recognitionDraftState,
                    countdownState = countdownState,
                    counterOutputState = counterOutputState,
                    sampleTimestampState = sampleTimestampState,
                    uploadPendingState = uploadPendingState,
                    submittingState = submittingState,
                    elapsedStartState = elapsedStartState,
                )
            }
        }
    }
}

private fun onStopRecording(
    onStopped: () -> Unit,
    recognitionActiveState: MutableState<Boolean>,
    stopRequestedState: MutableState<Boolean>,
    recordingState: MutableState<Recording?>,
) {
    // Recognition is turned off and the stop flag is raised before the recording is cleared.
    // Otherwise a recognition update arriving in between would see no recording and start a new
    // one.
    setRecognitionActive(recognitionActiveState, false)
    setStopRequested(stopRequestedState, true)
    // This does nothing when no recording is active.
    currentRecording(recordingState)?.stop()
    setRecording(recordingState, null)
    onStopped()
}

private fun onSubmissionCreated(
    submission: TiduanExerciseRecordCreateResultSubmission,
    context: Context,
    scope: CoroutineScope,
    submitRecordDraft: suspend (
        TiduanExerciseRecordCreateResultSubmission,
        Context,
        TiduanLocalRecordingStore,
        MutableState<Boolean>,
        MutableState<TiduanRecordSubmissionProgress?>,
        MutableState<Recording?>,
    ) -> Unit,
    store: TiduanLocalRecordingStore,
    uploadActiveState: MutableState<Boolean>,
    submissionProgressState: MutableState<TiduanRecordSubmissionProgress?>,
    recordingState: MutableState<Recording?>,
) {
    // The upload is marked active synchronously, so the UI reflects it before the coroutine
    // starts.
    setUploadActive(uploadActiveState, true)
    setSubmissionProgress(
        state = submissionProgressState,
        progress = submission.video?.let {
            TiduanRecordSubmissionProgress(
                stage = TiduanRecordSubmissionStage.PreparingVideo,
            )
        },
    )
    // The submission runs in the given scope and is cancelled with it. The state holders are
    // passed along so the coroutine can update upload and progress state.
    scope.launch {
        submitRecordDraft(
            submission,
            context,
            store,
            uploadActiveState,
            submissionProgressState,
            recordingState,
        )
    }
}
