package com.elberia.tiduan.feature.home

import android.Manifest
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat
import com.elberia.tiduan.core.cache.TiduanLocalRecordingStore
import com.elberia.tiduan.core.design.TiduanActionButtonVariant
import com.elberia.tiduan.core.design.TiduanConfirmationDialog
import com.elberia.tiduan.core.design.TiduanEdgeToEdgeScaffold
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanSystemBarAppearance
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterConfig
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterOutput
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterPhase
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackCoordinator
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSensitivity
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeTargetCount
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeTargetProgress
import com.elberia.tiduan.core.recognition.jumprope.tiduanJumpRopeVariantDurationMs
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.feature.profile.ProfileRecordEditMatchScoreInput
import com.elberia.tiduan.feature.profile.TiduanExerciseRecordResultMode
import com.elberia.tiduan.feature.profile.TiduanExerciseRecordResultScreen
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.delay

/**
 * Shows the camera recording view until phase becomes Result. From then on it shows the result
 * form, and submitting it hands the chosen variant, score, note, media and targets to onSubmit.
 * Jump rope projects add live counting on top of the video recording.
 */
@Composable
fun TiduanPersonalExerciseRecordingScreen(
    project: TiduanExerciseProjectView,
    pendingVariantIds: Set<String>,
    uiState: TiduanHomeUiState,
    onBack: () -> Unit,
    onDismissError: () -> Unit,
    onJumpRopeSensitivityChange: (TiduanJumpRopeRecognitionSensitivity) -> Unit = {},
    onSubmit: (String, String, String, ProfileRecordEditMatchScoreInput, List<TiduanRecordPhotoUpload>, TiduanRecordVideoUpload?, List<TiduanHomePendingCheckInTaskTarget>) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val mainExecutor = remember(context) { ContextCompat.getMainExecutor(context) }
    val localRecordingStore = remember(context) { TiduanLocalRecordingStore(context) }
    // Prefer a pending variant, then the default one, then any active one.
    val initialVariantId = remember(project.id, pendingVariantIds) {
        // Only the last fallback turns a missing id into an empty string. An empty id matches no
        // active variant, so selectedVariant is null and canSubmit stays false until the user
        // picks one.
        project.variants.firstOrNull { pendingVariantIds.contains(it.id) }?.id
            ?: project.variants.firstOrNull { it.isDefault }?.id
            ?: project.variants.firstOrNull { it.isActive }?.id.orEmpty()
    }

    val isJumpRopeProject = remember(project.recognitionType) { tiduanIsJumpRopeRecognitionProject(project.recognitionType) }
    val allowsPhotoVideoSwitch = remember(project.recordMediaType) { tiduanAllowsPhotoVideoSwitch(project.recordMediaType) }
    val prepareCountdownMs = remember { TiduanJumpRopeCounterConfig.default.prepareCountdownMs.roundToLong() }
    // Keyed on project id, so switching projects starts a fresh draft, while the phase survives
    // configuration changes.
    val phase = rememberSaveable(project.id) { mutableStateOf(TiduanRecordingPhase.Recording) }
    val selectedEvidenceMode = rememberSaveable(project.id) {
        mutableStateOf(if (isJumpRopeProject) TiduanRecordMediaMode.Video else tiduanDefaultRecordingMediaMode(project.recordMediaType))
    }
    val selectedVariantId = rememberSaveable(project.id) { mutableStateOf(initialVariantId) }
    val selectedPhotoSlotIndex = rememberSaveable(project.id) { mutableIntStateOf(0) }
    val scoreText = rememberSaveable(project.id) { mutableStateOf("") }
    val note = rememberSaveable(project.id) { mutableStateOf("") }

    // Nine fixed slots, with null marking an empty one. Removal nulls a slot instead of shrinking
    // the list, so slot indices stay stable.
    val photos = remember(project.id) { mutableStateOf(List<TiduanLocalPhotoDraft?>(9) { null }) }
    val video = remember(project.id) { mutableStateOf<TiduanLocalVideoDraft?>(null) }
    val videoDurationMs = rememberSaveable(project.id) { mutableStateOf(0L) }
    val coverFrameTimeMs = rememberSaveable(project.id) { mutableStateOf(0L) }
    val selectedVideoUploadOptionId = rememberSaveable(project.id) { mutableStateOf<String?>(null) }
    val imageCapture = remember(project.id) { mutableStateOf<ImageCapture?>(null) }
    val videoCapture = remember(project.id) { mutableStateOf<VideoCapture<Recorder>?>(null) }
    // Jump rope recording uses the front camera (0), everything else the back camera (1).
    val cameraLensFacing = rememberSaveable(project.id) { mutableIntStateOf(if (isJumpRopeProject) 0 else 1) }
    val zoomRatio = rememberSaveable(project.id) { mutableStateOf(1.0f) }
    val activeRecording = remember(project.id) { mutableStateOf<Recording?>(null) }
    val activeVideoLimitMs = rememberSaveable(project.id) { mutableStateOf<Long?>(null) }
    val autoFilledScoreText = rememberSaveable(project.id) { mutableStateOf<String?>(null) }
    val isDiscardingRecording = remember(project.id) { mutableStateOf(false) }
    // Checked once on first composition. After that, only the permission launcher callback updates
    // these values.
    val hasCameraPermission = remember {
        mutableStateOf(context.tiduanHasPermission(Manifest.permission.CAMERA))
    }
    val hasAudioPermission = remember {
        mutableStateOf(context.tiduanHasPermission(Manifest.permission.RECORD_AUDIO))
    }
    val isRecordingVideo = rememberSaveable(project.id) { mutableStateOf(false) }
    val recordingStartedAtMs = rememberSaveable(project.id) { mutableStateOf<Long?>(null) }
    val recordingElapsedMs = rememberSaveable(project.id) { mutableStateOf(0L) }
    val mediaError = rememberSaveable(project.id) { mutableStateOf<String?>(null) }
    val isPreparingSubmission = rememberSaveable(project.id) { mutableStateOf(false) }
    val preparationProgress = remember(project.id) { mutableStateOf<TiduanRecordSubmissionProgress?>(null) }
    val showDiscardDialog = rememberSaveable(project.id) { mutableStateOf(false) }
    val showRetakeDialog = rememberSaveable(project.id) { mutableStateOf(false) }
    val jumpRopeCountdownSeconds = remember(project.id) { mutableStateOf<Int?>(null) }
    val jumpRopeOutput = remember(project.id) { mutableStateOf<TiduanJumpRopeCounterOutput?>(null) }
    val jumpRopeFinished = rememberSaveable(project.id) { mutableStateOf(false) }
    val jumpRopeCountingStartedAtMs = rememberSaveable(project.id) { mutableStateOf<Long?>(null) }
    val jumpRopeFinalCount = rememberSaveable(project.id) { mutableStateOf<Int?>(null) }
    val jumpRopeOutputHistory = remember(project.id) { mutableStateOf<List<TiduanJumpRopeCounterOutput>>(emptyList()) }
    val jumpRopeEndRequestedAtMs = remember(project.id) { mutableStateOf<Long?>(null) }
    val jumpRopeRuntimeRef = remember(project.id) { mutableStateOf<TiduanJumpRopeRecognitionRuntime?>(null) }
    val jumpRopeAnalyzerRef = remember(project.id) { mutableStateOf<TiduanJumpRopeFrameAnalyzer?>(null) }
    val feedbackCoordinator = remember(project.id) { TiduanJumpRopeFeedbackCoordinator() }
    val audioCueScheduler = remember(context) { TiduanJumpRopeAudioCueScheduler(context) }

    // OR-ing with the previous value means this effect never clears a keep-screen-on flag set
    // elsewhere. Each change of isRecordingVideo disposes the old effect first, which restores the
    // earlier value.
    DisposableEffect(view, isRecordingVideo.value) {
        val previousKeepScreenOn = view.keepScreenOn
        view.keepScreenOn = previousKeepScreenOn || isRecordingVideo.value
        onDispose {
            view.keepScreenOn = previousKeepScreenOn
        }
    }

    // The scheduler is prepared before any cue plays and closed when the screen leaves or the
    // context changes.
    DisposableEffect(audioCueScheduler) {
        audioCueScheduler.prepare()
        onDispose { audioCueScheduler.close() }
    }

    // Saved state may hold photo mode or the back camera from before. This effect forces video and
    // the front camera whenever the project is jump rope.
    LaunchedEffect(isJumpRopeProject) {
        if (isJumpRopeProject) {
            selectedEvidenceMode.value = TiduanRecordMediaMode.Video
            cameraLensFacing.intValue = 0
        }
    }

    val activeVariants = remember(project.variants) { project.variants.filter { it.isActive } }
    // Null when the selected id is not among the active variants.
    val selectedVariant = activeVariants.firstOrNull { it.id == selectedVariantId.value }
    val pendingTargets = remember(uiState.pendingCheckInCounts, project.id, selectedVariantId.value) {
        uiState.pendingCheckInCounts.targets(project.id, selectedVariantId.value)
    }
    // Targets that belong to a check-in task start out selected.
    val selectedTargetIds = remember(project.id, selectedVariantId.value, pendingTargets) {
        // Recomputed whenever the variant or pending targets change, so earlier manual toggles are
        // dropped and only task-linked targets start selected.
        mutableStateOf(
            pendingTargets
                .filter { it.checkinTaskId != null }
                .mapTo(LinkedHashSet()) { tiduanTargetSelectionId(it) }
                .toSet(),
        )
    }
    val selectedTargets = remember(pendingTargets, selectedTargetIds.value) {
        pendingTargets.filter { selectedTargetIds.value.contains(tiduanTargetSelectionId(it)) }
    }
    val photoDrafts = remember(photos.value) { photos.value.filterNotNull() }
    // Example: 7 filled slots leave 2. A count above nine would be held at 0.
    val remainingPhotoCapacity = (9 - photoDrafts.size).coerceAtLeast(0)
    val videoUploadOptions = remember(videoDurationMs.value) {
        TiduanVideoUploadDurationOption.options(videoDurationMs.value)
    }
    // A previously chosen option is kept only while it is still offered for the current duration.
    // Otherwise the default for that duration is used.
    val selectedVideoUploadOption = remember(videoUploadOptions, selectedVideoUploadOptionId.value) {
        selectedVideoUploadOptionId.value
            ?.let { optionId -> videoUploadOptions.firstOrNull { it.id == optionId } }
            ?: TiduanVideoUploadDurationOption.defaultOption(videoDurationMs.value)
    }
    // While media is being prepared locally, its own progress is shown. After that, the submission
    // progress comes from uiState.
    val submissionProgress = if (isPreparingSubmission.value) {
        preparationProgress.value
    } else {
        uiState.recordSubmissionProgress
    }

    BackHandler {
        handleRecordingBack(uiState, onBack, isPreparingSubmission, phase, showDiscardDialog)
    }

    val timerDisplayStyle = if (tiduanIsTimeResultUnit(project.resultUnitCode)) {
        TiduanRecordingTimerDisplayStyle.Timing
    } else {
        TiduanRecordingTimerDisplayStyle.MinuteSecond
    }

    // Each grants entry is checked against the actual permission as well. This way a permission
    // that is already held still counts as granted even when its entry is not true.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        hasCameraPermission.value = grants[Manifest.permission.CAMERA] == true ||
            context.tiduanHasPermission(Manifest.permission.CAMERA)
        hasAudioPermission.value = grants[Manifest.permission.RECORD_AUDIO] == true ||
            context.tiduanHasPermission(Manifest.permission.RECORD_AUDIO)
    }
    val singlePhotoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            appendPickedPhotoUris(photos, selectedPhotoSlotIndex, listOf(uri))
        }
    }
    // The multiple picker needs a limit above one.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(remainingPhotoCapacity.coerceAtLeast(2)),
    ) { uris ->
        appendPickedPhotoUris(photos, selectedPhotoSlotIndex, uris)
    }
    val videoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            val uriString = uri.toString()
            val fileName = tiduanVideoFileName()
            val mimeType = context.contentResolver.getType(uri)
            // When the resolver reports no type, "video/mp4" is assumed. A picked video skips
            // recording and goes straight to the result form.
            video.value = TiduanLocalVideoDraft(uriString, fileName, mimeType ?: "video/mp4")
            phase.value = TiduanRecordingPhase.Result
        }
    }

    // The effect restarts when recording starts or stops, when the start time changes, or when the
    // display style changes. Elapsed time uses elapsedRealtime, which wall-clock changes do not
    // shift. Once a limit is reached, the recording is stopped once and the loop exits rather than
    // calling stop again on the next tick.
    LaunchedEffect(isRecordingVideo.value, recordingStartedAtMs.value, timerDisplayStyle) {
        while (isRecordingVideo.value) {
            val startedAtMs = recordingStartedAtMs.value
            recordingElapsedMs.value = if (startedAtMs != null) {
                (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L)
            } else {
                0L
            }
            val limitMs = activeVideoLimitMs.value
            if (limitMs != null && recordingElapsedMs.value >= limitMs && activeRecording.value != null) {
                stopVideoRecording(activeRecording)
                break
            }
            delay(tiduanRecordingElapsedRefreshIntervalMs(timerDisplayStyle))
        }
    }

    // The runtime below is built once per project and never rebuilt. Routing its callback through
    // rememberUpdatedState means each update still reaches the latest handler, with the current
    // selectedVariant, uiState and other captured values.
    val latestJumpRopeUpdateHandler = rememberUpdatedState { update: TiduanJumpRopeRecognitionUpdate ->
        handleJumpRopeRecognitionUpdate(
            isJumpRopeProject,
            selectedVariant,
            audioCueScheduler,
            feedbackCoordinator,
            project,
            jumpRopeCountdownSeconds,
            jumpRopeFinished,
            jumpRopeRuntimeRef,
            jumpRopeFinalCount,
            jumpRopeOutput,
            jumpRopeCountingStartedAtMs,
            recordingElapsedMs,
            jumpRopeOutputHistory,
            isRecordingVideo,
            activeRecording,
            context,
            mainExecutor,
            hasCameraPermission,
            permissionLauncher,
            videoCapture,
            mediaError,
            hasAudioPermission,
            recordingStartedAtMs,
            activeVideoLimitMs,
            isDiscardingRecording,
            jumpRopeEndRequestedAtMs,
            scoreText,
            autoFilledScoreText,
            video,
            phase,
            prepareCountdownMs,
            uiState,
            scope,
            jumpRopeAnalyzerRef,
            cameraLensFacing,
            update,
        )
    }
    // Keyed only on project id and executor, so recomposition keeps the same runtime. It is closed
    // when it leaves composition, and published to jumpRopeRuntimeRef so helpers that only receive
    // the ref can reach it.
    val jumpRopeRuntime = remember(project.id, mainExecutor) {
        TiduanJumpRopeRecognitionRuntime(mainExecutor) { update ->
            latestJumpRopeUpdateHandler.value(update)
        }
    }
    LaunchedEffect(jumpRopeRuntime) {
        jumpRopeRuntimeRef.value = jumpRopeRuntime
    }
    DisposableEffect(jumpRopeRuntime) {
        onDispose {
            jumpRopeRuntime.close()
        }
    }

    // Lens facing and countdown are read through lambdas, so the analyzer sees current values
    // without being recreated when they change.
    val jumpRopeAnalyzer = remember(project.id, jumpRopeRuntime) {
        TiduanJumpRopeFrameAnalyzer(
            { cameraLensFacing.intValue },
            jumpRopeRuntime,
            { jumpRopeCountdownSeconds.value },
        )
    }
    LaunchedEffect(jumpRopeAnalyzer) {
        jumpRopeAnalyzerRef.value = jumpRopeAnalyzer
    }

    // Asks once on entry if the camera is not yet granted.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission.value) {
            requestCameraPermissions(permissionLauncher)
        }
    }

    // Stops a recording still in progress when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { activeRecording.value?.stop() }
    }

    // Keeps the selected slot within the nine slot indices 0..8 whenever the photo count changes.
    LaunchedEffect(photoDrafts.size) {
        selectedPhotoSlotIndex.intValue = selectedPhotoSlotIndex.intValue.coerceIn(0, 8)
    }

    // Runs when the video changes. With no video, duration becomes 0, so the cover time is clamped
    // to 0 and the upload option is cleared. Example: duration 12000 with a saved cover time of
    // 15000 gives a cover time of 12000.
    LaunchedEffect(video.value?.uriString) {
        val durationMs = video.value?.uriString?.let { tiduanVideoDurationMs(context, Uri.parse(it)) } ?: 0L
        videoDurationMs.value = durationMs
        coverFrameTimeMs.value = coverFrameTimeMs.value.coerceIn(0L, durationMs.coerceAtLeast(0L))
        selectedVideoUploadOptionId.value = video.value
            ?.let { TiduanVideoUploadDurationOption.defaultOption(durationMs)?.id }
    }

    // Only plain "jump_rope" recognition has a timed duration. Target-count variants get null
    // here.
    val jumpRopeDurationMs = selectedVariant
        ?.let { tiduanJumpRopeVariantDurationMs(it) }
        ?.takeIf { project.recognitionType == "jump_rope" }
    val jumpRopeTargetProgress = selectedVariant?.let {
        tiduanJumpRopeTargetProgress(project.recognitionType, it, jumpRopeOutput.value?.count ?: 0)
    }
    val jumpRopeTargetCount = selectedVariant?.let { tiduanJumpRopeTargetCount(project.recognitionType, it) }
    // Whether the project's result unit fits what the recognition produces.
    val resultUnitMatchesRecognition = when {
        // A target-count project measures how long the target takes, so its result unit must be a
        // time unit.
        project.recognitionType == "jump_rope_target_count" -> tiduanIsTimeResultUnit(project.resultUnitCode)
        // An exact "count" falls through to true. Other units are trimmed and lowercased first, so
        // " Times " matches, while a null unit does not.
        project.recognitionType == "jump_rope" && project.resultUnitCode != "count" ->
            setOf("count", "times").contains(project.resultUnitCode?.trim()?.lowercase(Locale.ROOT))
        else -> true
    }

    // Order matters. Jump rope state wins even while no video is recording, and non-jump-rope
    // modes are Idle unless recording. Example: a 60000 ms limit after 45500 ms elapsed gives a
    // countdown of 14500 ms, which never goes below 0.
    val recordingMode: TiduanRecordingMode = when {
        isJumpRopeProject -> tiduanRecordingModeFromJumpRope(
            jumpRopeCountdownSeconds.value,
            jumpRopeOutput.value?.phase,
            jumpRopeFinished.value,
            jumpRopeDurationMs,
            jumpRopeOutput.value?.count ?: 0,
            jumpRopeTargetCount,
        )
        !isRecordingVideo.value -> TiduanRecordingMode.Idle
        project.exerciseType == "timing" -> TiduanRecordingMode.TimingRecording(recordingElapsedMs.value)
        else -> {
            val limitMs = activeVideoLimitMs.value
            if (limitMs != null) {
                TiduanRecordingMode.CountdownRecording(
                    (limitMs - recordingElapsedMs.value).coerceAtLeast(0L),
                    recordingElapsedMs.value,
                )
            } else {
                TiduanRecordingMode.ManualRecording(recordingElapsedMs.value)
            }
        }
    }

    // Capture counts as ready only when the use case for the selected evidence mode has been set.
    val primaryButtonState = tiduanPrimaryRecordingButtonState(
        recordingMode,
        project.exerciseType,
        project.recognitionType,
        selectedVariant != null,
        selectedEvidenceMode.value == TiduanRecordMediaMode.Photo && imageCapture.value != null ||
            selectedEvidenceMode.value == TiduanRecordMediaMode.Video && videoCapture.value != null,
        isJumpRopeProject,
        resultUnitMatchesRecognition,
    )
    // When the mode gives no timer text, the counter's elapsed time is shown during its counting
    // phase.
    val viewfinderTimerText = tiduanRecordingViewfinderTimerText(recordingMode, timerDisplayStyle)
        ?: (jumpRopeOutput.value?.phase as? TiduanJumpRopeCounterPhase.Counting)?.let {
            tiduanFormatRecordingTimerMilliseconds(it.elapsedMs.roundToLong(), timerDisplayStyle)
        }
    val jumpRopeOverlayState = if (isJumpRopeProject) {
        tiduanJumpRopeOverlayState(
            jumpRopeOutput.value,
            jumpRopeTargetProgress,
            jumpRopeCountdownSeconds.value != null,
            jumpRopeFinished.value,
            jumpRopeDurationMs != null,
            project.recognitionType,
            jumpRopeTargetCount,
        )
    } else {
        null
    }

    val recordingErrorMessage = uiState.recordingErrorMessage
    if (recordingErrorMessage != null) {
        AlertDialog(
            onDismissRequest = onDismissError,
            confirmButton = {
                TextButton(onClick = onDismissError) { Text("确认") }
            },
            title = { Text("提示") },
            text = { Text(recordingErrorMessage) },
        )
    }

    val mediaErrorMessage = mediaError.value
    if (mediaErrorMessage != null) {
        AlertDialog(
            onDismissRequest = { mediaError.value = null },
            confirmButton = {
                TextButton(onClick = { mediaError.value = null }) { Text("确认") }
            },
            title = { Text("提示") },
            text = { Text(mediaErrorMessage) },
        )
    }

    if (showDiscardDialog.value) {
        TiduanConfirmationDialog(
            "放弃本次记录",
            if (video.value != null) "本地视频和封面会被删除。" else "本次记录草稿会被删除。",
            "确认放弃",
            { confirmDiscardRecording(onBack, showDiscardDialog, isDiscardingRecording, activeRecording) },
            { showDiscardDialog.value = false },
            variant = TiduanActionButtonVariant.Destructive,
        )
    }

    if (showRetakeDialog.value) {
        TiduanConfirmationDialog(
            "重新记录",
            "当前记录不会保存。",
            "确认重来",
            {
                // The dialog is hidden before the reset so it does not show over the fresh
                // recording state.
                showRetakeDialog.value = false
                retakeCurrentRecording(
                    isJumpRopeProject,
                    audioCueScheduler,
                    feedbackCoordinator,
                    jumpRopeRuntimeRef,
                    jumpRopeCountdownSeconds,
                    jumpRopeOutput,
                    jumpRopeFinished,
                    jumpRopeCountingStartedAtMs,
                    jumpRopeFinalCount,
                    jumpRopeOutputHistory,
                    jumpRopeEndRequestedAtMs,
                    activeRecording,
                    isDiscardingRecording,
                    activeVideoLimitMs,
                    isRecordingVideo,
                    recordingStartedAtMs,
                    recordingElapsedMs,
                    autoFilledScoreText,
                    video,
                    selectedEvidenceMode,
                    photos,
                    selectedPhotoSlotIndex,
                )
            },
            { showRetakeDialog.value = false },
        )
    }

    if (phase.value == TiduanRecordingPhase.Result) {
        // A score is needed only for projects that require one, and whitespace alone does not
        // count.
        val canSubmit = selectedVariantId.value.isNotBlank() &&
            (!tiduanProjectRequiresScore(project) || scoreText.value.trim().isNotEmpty())
        TiduanExerciseRecordResultScreen(
            TiduanExerciseRecordResultMode.Create(
                submissionProgress,
                canSubmit,
                pendingTargets,
                coverFrameTimeMs.value,
                uiState.isSubmittingRecord || isPreparingSubmission.value,
                note.value,
                { showDiscardDialog.value = true },
                {
                    launchPhotoPickerForRemainingCapacity(
                        remainingPhotoCapacity,
                        singlePhotoPickerLauncher,
                        photoPickerLauncher,
                        mediaError,
                    )
                },
                { timeMs -> coverFrameTimeMs.value = timeMs },
                { text -> note.value = text.take(200) },
                { photo ->
                    photos.value = photos.value.map { draft ->
                        if (draft == null || draft.uriString == photo.uriString) null else draft
                    }
                },
                { text -> scoreText.value = text },
                { option -> selectedVideoUploadOptionId.value = option.id },
                { submission ->
                    submitRecordResult(
                        scope,
                        isPreparingSubmission,
                        preparationProgress,
                        context,
                        localRecordingStore,
                        onSubmit,
                        mediaError,
                        submission,
                    )
                },
                { target ->
                    val selectionId = tiduanTargetSelectionId(target)
                    // Tapping a target toggles whether it is selected.
                    selectedTargetIds.value = if (selectedTargetIds.value.contains(selectionId)) {
                        selectedTargetIds.value - selectionId
                    } else {
                        selectedTargetIds.value + selectionId
                    }
                },
                photoDrafts,
                project,
                scoreText.value,
                selectedTargetIds.value,
                selectedVariant,
                selectedVariantId.value,
                selectedVideoUploadOption,
                video.value,
                videoDurationMs.value,
                videoUploadOptions,
            ),
        )
        // Returning here means the camera content below is not composed while the result form is
        // shown.
        return
    }

    TiduanSystemBarAppearance(false, true, TiduanSemanticColor.surfaceCard)
    TiduanEdgeToEdgeScaffold(
        topBar = {},
        bottomBar = {},
        containerColor = TiduanSemanticColor.surfaceCard,
        consumeWindowInsets = true,
    ) { innerPadding ->
        TiduanPersonalExerciseRecordingContent(
            phase,
            project,
            selectedVariant,
            photoDrafts,
            video,
            scoreText,
            note,
            isRecordingVideo,
            showDiscardDialog,
            onBack,
            viewfinderTimerText,
            isJumpRopeProject,
            jumpRopeAnalyzer,
            jumpRopeOverlayState,
            imageCapture,
            videoCapture,
            zoomRatio,
            mediaError,
            selectedPhotoSlotIndex,
            selectedEvidenceMode,
            remainingPhotoCapacity,
            singlePhotoPickerLauncher,
            photoPickerLauncher,
            videoPickerLauncher,
            cameraLensFacing,
            permissionLauncher,
            activeVariants,
            pendingVariantIds,
            primaryButtonState,
            recordingMode,
            uiState,
            selectedVariantId,
            jumpRopeOutput,
            jumpRopeCountdownSeconds,
            audioCueScheduler,
            feedbackCoordinator,
            jumpRopeFinished,
            jumpRopeCountingStartedAtMs,
            jumpRopeFinalCount,
            jumpRopeOutputHistory,
            jumpRopeEndRequestedAtMs,
            jumpRopeRuntimeRef,
            jumpRopeAnalyzerRef,
            recordingElapsedMs,
            scope,
            activeRecording,
            isDiscardingRecording,
            activeVideoLimitMs,
            recordingStartedAtMs,
            autoFilledScoreText,
            context,
            mainExecutor,
            photos,
            showRetakeDialog,
            onJumpRopeSensitivityChange,
            allowsPhotoVideoSwitch,
            hasCameraPermission,
            prepareCountdownMs,
            hasAudioPermission,
            innerPadding,
        )
    }
}
