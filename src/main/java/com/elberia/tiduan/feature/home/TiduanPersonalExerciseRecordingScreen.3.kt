package com.elberia.tiduan.feature.home

import androidx.camera.video.Recording
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCountBurnInEvent
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCountdownToken
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterOutput
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterPhase
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackCoordinator
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackEvent
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeRecognizedScore
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeTargetCount
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlin.collections.lastOrNull
import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast

// Maps the counter phase to the phase reported to the feedback coordinator.
private fun jumpRopeFeedbackPhase(
    output: TiduanJumpRopeCounterOutput,
    timeLimitMs: Double?,
): TiduanJumpRopeFeedbackEvent.Phase =
    when (val phase = output.phase) {
        // Preparing turns remainingMs into seconds for the countdown token, e.g. 2500 ms gives
        // 2.5. In Counting, the remaining time is clamped at zero, e.g. a 60000 ms limit with
        // 61200 ms elapsed gives 0.0. It is null when there is no time limit.
        TiduanJumpRopeCounterPhase.DetectingPerson -> TiduanJumpRopeFeedbackEvent.Phase.DetectingPerson
        is TiduanJumpRopeCounterPhase.Preparing -> TiduanJumpRopeFeedbackEvent.Phase.Preparing(
            countdownToken = TiduanJumpRopeCountdownToken.token(phase.remainingMs / 1000.0),
        )

        is TiduanJumpRopeCounterPhase.Counting -> TiduanJumpRopeFeedbackEvent.Phase.Counting(
            personDetected = output.isPersonDetected,
            remainingTimeSeconds = timeLimitMs?.let {
                ((it - phase.elapsedMs) / 1000.0).coerceAtLeast(0.0)
            },
        )
    }

// Stores the recognition draft and result text, then stops the recording after a short delay;
// if no recording was started, reports an error and resets the session instead.
private fun finishJumpRopeRecognition(
    variantView: TiduanExerciseProjectVariantView?,
    projectView: TiduanExerciseProjectView,
    countDownFeedback: TiduanJumpRopeAudioCueScheduler,
    now: Long,
    state: TiduanHomeUiState,
    scope: CoroutineScope,
    jumpRopeRuntime: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    isFinishing: MutableState<Boolean>,
    frameAnalyzer: MutableState<TiduanJumpRopeFrameAnalyzer?>,
    exerciseStartedVideoTimeMs: MutableState<Long?>,
    recordingElapsedMs: MutableState<Long>,
    countBurnInEvents: MutableState<List<TiduanJumpRopeCountBurnInEvent>>,
    jumpRopeDraftIndex: MutableIntState,
    pendingRecognitionDraft: MutableState<TiduanRecognitionResultDraft?>,
    recognitionResultText: MutableState<String>,
    activeRecording: MutableState<Recording?>,
    mediaError: MutableState<String?>,
    audioCueScheduler: TiduanJumpRopeFeedbackCoordinator,
    feedbackGeneration: MutableState<Int>,
    jumpRopeOutput: MutableState<TiduanJumpRopeCounterOutput?>,
    lastRecognitionSampleTimestampMs: MutableState<Double?>,
    shouldDiscardActiveRecording: MutableState<Boolean>,
    activeVideoLimitMs: MutableState<Long>,
    isRecordingVideo: MutableState<Boolean>,
    recordingStartedAtMs: MutableState<Long>,
    pendingManualScoreText: MutableState<String>,
    currentVideo: MutableState<TiduanLocalVideoDraft?>,
    output: TiduanJumpRopeCounterOutput,
    elapsedSeconds: Double,
    finalRemainingTimeSeconds: Double,
) {
    val runtime = jumpRopeRuntime.value ?: return
    // This guard and the flag set before the coroutine launch make the finish run once per
    // session; repeat calls during the 200 ms delay or after it return here without touching the
    // draft.
    if (isFinishing.value) return
    val variant = variantView ?: return
    // Projects with no result unit are scored as a count.
    val resultUnitCode = projectView.resultUnitCode ?: "count"
    val recognizedScore = tiduanJumpRopeRecognizedScore(
        recognitionType = projectView.recognitionType,
        timedLimitSeconds = elapsedSeconds,
        unitCode = resultUnitCode,
        count = output.count,
    )
    // Without a frame analyzer, the empty metrics are used so the finish still completes.
    val frameMetrics = frameAnalyzer.value?.metrics() ?: TiduanCameraRecognitionFrameMetrics.Empty
    val performanceMetrics = runtime.performanceMetrics(
        frameMetrics = frameMetrics,
        droppedAudioCueCount = countDownFeedback.droppedAudioCueCountSnapshot,
    )
    // The time from the exercise start in the video is preferred. The whole recording's elapsed
    // time is used only when no start time was captured.
    val exerciseTimeMs = exerciseStartedVideoTimeMs.value ?: recordingElapsedMs.value
    // This list is read once, so the log and the draft see the same events.
    val burnInEvents = countBurnInEvents.value
    val recognitionSummary = runtime.summary(finalRemainingTimeSeconds)
    TiduanJumpRopeAndroidDiagnostics.logFinishSnapshot(
        eventCount = burnInEvents.size,
        lastBurnInCount = burnInEvents.lastOrNull()?.count,
        elapsedSeconds = elapsedSeconds,
        output = output,
        performanceMetrics = performanceMetrics,
        videoTimestampMs = recordingElapsedMs.value,
        recognitionSummary = recognitionSummary,
        exerciseTimeMs = exerciseTimeMs,
    )
    pendingRecognitionDraft.value =
        tiduanJumpRopeRecognitionDraft(
            id = jumpRopeDraftIndex.intValue,
            recordedAtEpochMillis = elapsedSeconds.roundToLong().coerceAtLeast(0L),
            burnInEvents = burnInEvents,
            output = output,
            performanceMetrics = performanceMetrics,
            now = now,
            recognitionSensitivity = state.jumpRopeRecognitionSensitivity.config,
            recognitionType = projectView.recognitionType,
            resultUnitCode = resultUnitCode,
            recognizedScore = recognizedScore,
            recognitionSummary = recognitionSummary,
            targetCountSnapshot = tiduanJumpRopeTargetCount(projectView.recognitionType, variant),
            recordingElapsedMillis = exerciseTimeMs,
        )
    recognitionResultText.value = tiduanRecognitionResultText(recognizedScore)
    // Set only after the draft and result text are stored, so a second call cannot replace them
    // while the stop is pending.
    isFinishing.value = true
    scope.launch {
        // The recording is checked and stopped only after 200 ms, after the draft and text above
        // are already set.
        delay(200)
        if (activeRecording.value != null) {
            stopVideoRecording(activeRecording)
        } else {
            mediaError.value = "跳绳视频未成功开始录制，请重试。"
            // The scheduler and coordinator are passed by type, not by name: countDownFeedback is
            // the audio cue scheduler and audioCueScheduler is the feedback coordinator.
            // clearVideo is false, so the current video draft is left in place.
            resetJumpRopeRecognitionSession(
                audioCueScheduler = countDownFeedback,
                feedbackCoordinator = audioCueScheduler,
                jumpRopeRuntime = jumpRopeRuntime,
                feedbackGeneration = feedbackGeneration,
                jumpRopeOutput = jumpRopeOutput,
                isFinishing = isFinishing,
                exerciseStartedVideoTimeMs = exerciseStartedVideoTimeMs,
                lastRecognitionSampleTimestampMs = lastRecognitionSampleTimestampMs,
                countBurnInEvents = countBurnInEvents,
                pendingRecognitionDraft = pendingRecognitionDraft,
                activeRecording = activeRecording,
                shouldDiscardActiveRecording = shouldDiscardActiveRecording,
                activeVideoLimitMs = activeVideoLimitMs,
                isRecordingVideo = isRecordingVideo,
                recordingStartedAtMs = recordingStartedAtMs,
                recordingElapsedMs = recordingElapsedMs,
                pendingManualScoreText = pendingManualScoreText,
                currentVideo = currentVideo,
                clearVideo = false,
            )
        }
    }
}
