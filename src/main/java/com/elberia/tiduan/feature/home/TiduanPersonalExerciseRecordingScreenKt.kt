/*
 * Runs one exercise recording session as a single composable: capturing photo or video evidence,
 * optionally counting jump rope reps from camera frames, then showing a result form for
 * submission. All session data lives in remembered or saveable states created at the top; the
 * recording modes, button states, timer text and overlay are derived from them on each
 * recomposition. In the Recording phase the states are handed to
 * TiduanPersonalExerciseRecordingContent, whose callbacks mutate them through shared helpers. Once
 * phase turns to Result, the result screen is shown instead and its submit path runs
 * onSubmissionCreated, then submitTiduanRecord, then onSubmit. Jump rope frames flow from the
 * frame analyzer through the recognition runtime into handleJumpRopeRecognitionUpdate on the main
 * executor.
 */
package com.elberia.tiduan.feature.home

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import java.util.concurrent.Executor
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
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
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCountBurnInEvent

/**
 * Hosts the whole recording flow for one project. Most local state is keyed on project.id, so
 * switching to another project starts a fresh session. onSubmit receives the values the result
 * screen assembles, including upload lists and the chosen check-in targets; onBack is reached
 * through the back handler or the discard dialog.
 */
@Composable
fun TiduanPersonalExerciseRecordingScreen(
    project: TiduanExerciseProjectView,
    pendingVariantIds: Set<String>,
    uiState: TiduanHomeUiState,
    onBack: () -> Unit,
    onDismissError: () -> Unit,
    onJumpRopeSensitivityChange: (TiduanJumpRopeRecognitionSensitivity) -> Unit = {},
    onSubmit: (String, String, String, ProfileRecordEditMatchScoreInput?, List<TiduanRecordPhotoUpload>, TiduanRecordVideoUpload?, List<TiduanHomePendingCheckInTaskTarget>) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // The main-thread executor runs camera callbacks and recognition runtime updates, so they can
    // write Compose state directly.
    val mainExecutor = remember(context) { ContextCompat.getMainExecutor(context) }
    // Created once per context and passed to the submission step, which prepares local media
    // before calling onSubmit.
    val localRecordingStore = remember(context) { TiduanLocalRecordingStore(context) }
    // Prefer a pending variant, then the default one, then any active one.
    val initialVariantId = remember(project.id, pendingVariantIds) {
        // Example: variants a (default) and b, with pendingVariantIds = {b}, give b. With no
        // pending match, the default a is chosen. If no variant is pending, default or active, the
        // id is empty, and the isNotBlank check blocks submission.
        project.variants.firstOrNull { pendingVariantIds.contains(it.id) }?.id
            ?: project.variants.firstOrNull { it.isDefault }?.id
            ?: project.variants.firstOrNull { it.isActive }?.id.orEmpty()
    }

    // The project's recognition type is computed once and decides jump rope behaviour throughout
    // the screen: forced video, front camera, recognition runtime and overlay.
    val isJumpRopeProject = remember(project.recognitionType) { tiduanIsJumpRopeRecognitionProject(project.recognitionType) }
    val allowsPhotoVideoSwitch = remember(project.recordMediaType) { tiduanAllowsPhotoVideoSwitch(project.recordMediaType) }
    // Converts the configured prepare countdown to whole milliseconds by rounding, so it can be
    // passed as a Long to the record button and update handlers.
    val prepareCountdownMs = remember { TiduanJumpRopeCounterConfig.Default.prepareCountdownMs.roundToLong() }
    // Saved across state restoration. It switches the screen between the camera content and the
    // result form.
    val phase = rememberSaveable(project.id) { mutableStateOf(TiduanRecordingPhase.Recording) }
    val selectedEvidenceMode = rememberSaveable(project.id) {
        // Jump rope counting works only from video, so it ignores the project's media type. Other
        // projects start in the mode tiduanDefaultRecordingMediaMode picks for their record media
        // type.
        mutableStateOf(if (isJumpRopeProject) TiduanRecordMediaMode.Video else tiduanDefaultRecordingMediaMode(project.recordMediaType))
    }
    // Seeded once per project id. A later change to pendingVariantIds recomputes initialVariantId,
    // but it does not overwrite the choice already stored here.
    val selectedVariantId = rememberSaveable(project.id) { mutableStateOf(initialVariantId) }
    // Index into the fixed photo slot list. It is kept in range by the effect keyed on the photo
    // count.
    val selectedPhotoSlotIndex = rememberSaveable(project.id) { mutableIntStateOf(0) }
    val scoreText = rememberSaveable(project.id) { mutableStateOf("") }
    val note = rememberSaveable(project.id) { mutableStateOf("") }

    // A fixed-length list of TiduanMaxPhotoCount nullable slots, so a slot index keeps its
    // position when other slots are filled or cleared. Drafts and camera objects are held with
    // remember, not rememberSaveable, so they are not restored after saved state is restored.
    val photos = remember(project.id) { mutableStateOf(List<TiduanLocalPhotoDraft?>(TiduanMaxPhotoCount) { null }) }
    val video = remember(project.id) { mutableStateOf<TiduanLocalVideoDraft?>(null) }
    // Duration of the current video draft in milliseconds. It is 0 when there is no video, and it
    // is refreshed by the effect keyed on the video uri.
    val videoDurationMs = rememberSaveable(project.id) { mutableStateOf(0L) }
    val coverFrameTimeMs = rememberSaveable(project.id) { mutableStateOf(0L) }
    // Null means "use the default option for this duration". The effect that watches the video uri
    // resets it for each new video.
    val selectedVideoUploadOptionId = rememberSaveable(project.id) { mutableStateOf<String?>(null) }
    // These stay null until the viewfinder reports a bound camera. The primary button treats a
    // missing use case for the current mode as "not ready".
    val imageCapture = remember(project.id) { mutableStateOf<ImageCapture?>(null) }
    val videoCapture = remember(project.id) { mutableStateOf<VideoCapture<Recorder>?>(null) }
    // Jump rope recording uses the front camera (0), everything else the back camera (1).
    val cameraLensFacing = rememberSaveable(project.id) { mutableIntStateOf(if (isJumpRopeProject) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK) }
    // Zoom starts at 1.0 and is overwritten with the camera's actual zoom ratio when the camera
    // becomes ready.
    val zoomRatio = rememberSaveable(project.id) { mutableStateOf(1.0f) }
    val activeRecording = remember(project.id) { mutableStateOf<Recording?>(null) }
    // Non-null only for timed recordings. The timer loop stops the recording once elapsed time
    // reaches this value.
    val activeVideoLimitMs = rememberSaveable(project.id) { mutableStateOf<Long?>(null) }
    val autoFilledScoreText = rememberSaveable(project.id) { mutableStateOf<String?>(null) }
    // Passed to the content as the manual-stop flag. The discard and retake paths also receive it,
    // so they can mark the stop of a recording as intentional.
    val isDiscardingRecording = remember(project.id) { mutableStateOf(false) }
    // Checked once on first composition, not keyed. After that it changes only through the
    // permission launcher callback.
    val hasCameraPermission = remember {
        mutableStateOf(context.tiduanHasPermission(Manifest.permission.CAMERA))
    }
    val hasAudioPermission = remember {
        mutableStateOf(context.tiduanHasPermission(Manifest.permission.RECORD_AUDIO))
    }
    val isRecordingVideo = rememberSaveable(project.id) { mutableStateOf(false) }
    // An elapsedRealtime timestamp in milliseconds. It is nullable so the timer loop can report 0
    // until the start time is known.
    val recordingStartedAtMs = rememberSaveable(project.id) { mutableStateOf<Long?>(null) }
    val recordingElapsedMs = rememberSaveable(project.id) { mutableStateOf(0L) }
    val mediaError = rememberSaveable(project.id) { mutableStateOf<String?>(null) }
    val isPreparingSubmission = rememberSaveable(project.id) { mutableStateOf(false) }
    // Local progress used while media is prepared before upload. It takes precedence over
    // uiState's progress only while isPreparingSubmission is true.
    val preparationProgress = remember(project.id) { mutableStateOf<TiduanRecordSubmissionProgress?>(null) }
    val showDiscardDialog = rememberSaveable(project.id) { mutableStateOf(false) }
    val showRetakeDialog = rememberSaveable(project.id) { mutableStateOf(false) }
    // Null means no recognition session is running. The frame analyzer reads it on each frame, and
    // the media tabs and variant selector stay locked while it is non-null.
    val jumpRopeRecognitionGeneration = remember(project.id) { mutableStateOf<Int?>(null) }
    val jumpRopeOutput = remember(project.id) { mutableStateOf<TiduanJumpRopeCounterOutput?>(null) }
    val jumpRopeFinished = rememberSaveable(project.id) { mutableStateOf(false) }
    val jumpRopeCountingStartedAtMs = rememberSaveable(project.id) { mutableStateOf<Long?>(null) }
    // The timestamp of the last processed sample, kept as a Double. It is reset by the retake path
    // together with the other jump rope states.
    val jumpRopeLastSampleTimestampMs = rememberSaveable(project.id) { mutableStateOf<Double?>(null) }
    // Count history collected during a session. Together with the recognition draft, it feeds the
    // result after counting ends.
    val jumpRopeOutputHistory = remember(project.id) { mutableStateOf<List<TiduanJumpRopeCountBurnInEvent>>(emptyList()) }
    val jumpRopeRecognitionDraft = remember(project.id) { mutableStateOf<TiduanRecognitionResultDraft?>(null) }
    // These refs expose the runtime and analyzer created further down to the handlers that receive
    // only states, such as the record button and retake helpers.
    val jumpRopeRuntimeRef = remember(project.id) { mutableStateOf<TiduanJumpRopeRecognitionRuntime?>(null) }
    val jumpRopeAnalyzerRef = remember(project.id) { mutableStateOf<TiduanJumpRopeFrameAnalyzer?>(null) }
    val feedbackCoordinator = remember(project.id) { TiduanJumpRopeFeedbackCoordinator() }
    // Keyed on context rather than project, so one scheduler serves every project. Its prepare and
    // release calls are paired by the effect below.
    val audioCueScheduler = remember(context) { TiduanJumpRopeAudioCueScheduler(context) }

    // Restarts whenever recording starts or stops. Each restart first restores the saved flag,
    // then captures it again. Trace from false: start saves false and sets true; stop restores
    // false, saves false and sets false. The screen therefore never stays on after recording, and
    // a flag set by another owner is kept.
    DisposableEffect(view, isRecordingVideo.value) {
        val previousKeepScreenOn = view.keepScreenOn
        view.keepScreenOn = previousKeepScreenOn || isRecordingVideo.value
        onDispose {
            view.keepScreenOn = previousKeepScreenOn
        }
    }

    // Prepares cue playback while this screen is composed and releases it on leave, or when the
    // context-keyed scheduler is replaced.
    DisposableEffect(audioCueScheduler) {
        audioCueScheduler.prepare()
        onDispose { audioCueScheduler.release() }
    }

    // Runs on each entry into composition. A jump rope project therefore returns to video on the
    // front camera even if a flipped lens was restored from saved state.
    LaunchedEffect(isJumpRopeProject) {
        if (isJumpRopeProject) {
            selectedEvidenceMode.value = TiduanRecordMediaMode.Video
            cameraLensFacing.intValue = CameraSelector.LENS_FACING_FRONT
        }
    }

    val activeVariants = remember(project.variants) { project.variants.filter { it.isActive } }
    // Null when the stored id is empty or names an inactive variant. Callers treat null as "no
    // variant selected".
    val selectedVariant = activeVariants.firstOrNull { it.id == selectedVariantId.value }
    val pendingTargets = remember(uiState.pendingCheckInCounts, project.id, selectedVariantId.value) {
        // The pending check-in targets for this project and variant. They are recomputed when the
        // counts in uiState change or the user picks another variant.
        uiState.pendingCheckInCounts.targets(project.id, selectedVariantId.value)
    }
    // Targets that belong to a check-in task start out selected.
    val selectedTargetIds = remember(project.id, selectedVariantId.value, pendingTargets) {
        // Because pendingTargets is a remember key, a refresh of pending counts or a variant
        // change rebuilds this set. Any targets the user toggled by hand are then lost.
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
    // Only the filled slots, in slot order. They are used for counting capacity and for the result
    // screen.
    val photoDrafts = remember(photos.value) { photos.value.filterNotNull() }
    // How many more photos can be added. It is 0 when every slot is filled, and the coercion keeps
    // it from going negative.
    val remainingPhotoCapacity = (TiduanMaxPhotoCount - photoDrafts.size).coerceAtLeast(0)
    val videoUploadOptions = remember(videoDurationMs.value) {
        // The upload length choices depend only on the video's duration, so they are rebuilt only
        // when a new duration is measured.
        TiduanVideoUploadDurationOption.options(videoDurationMs.value)
    }
    // A stored id that is missing from the current options turns into null inside let. The elvis
    // then falls back to the duration's default option, so a stale id never selects a missing
    // entry.
    val selectedVideoUploadOption = remember(videoUploadOptions, selectedVideoUploadOptionId.value) {
        selectedVideoUploadOptionId.value
            ?.let { optionId -> videoUploadOptions.firstOrNull { it.id == optionId } }
            ?: TiduanVideoUploadDurationOption.defaultOption(videoDurationMs.value)
    }
    // During local preparation the screen shows its own progress. Otherwise it shows the progress
    // the home state reports for the upload.
    val submissionProgress = if (isPreparingSubmission.value) {
        preparationProgress.value
    } else {
        uiState.recordSubmissionProgress
    }

    // The system back button goes through handleRecordingBack, which receives the submission flag,
    // phase and discard dialog state rather than leaving directly.
    BackHandler {
        handleRecordingBack(uiState, onBack, isPreparingSubmission, phase, showDiscardDialog)
    }

    // Projects whose result unit is a time get the Timing display. All others show minutes and
    // seconds, and the refresh interval of the timer loop depends on this choice.
    val timerDisplayStyle = if (tiduanIsTimeResultUnit(project.resultUnitCode)) {
        TiduanRecordingTimerDisplayStyle.Timing
    } else {
        TiduanRecordingTimerDisplayStyle.MinuteSecond
    }

    // A permission left out of a request has no entry in grants. Falling back to
    // checkSelfPermission keeps an earlier grant from reading as false.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        hasCameraPermission.value = grants[Manifest.permission.CAMERA] == true ||
            context.tiduanHasPermission(Manifest.permission.CAMERA)
        hasAudioPermission.value = grants[Manifest.permission.RECORD_AUDIO] == true ||
            context.tiduanHasPermission(Manifest.permission.RECORD_AUDIO)
    }
    // Used when exactly one photo can still be added. The helpers choose between this launcher and
    // the multi-picker by remaining capacity.
    val singlePhotoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // Fills slots starting from the selected index. A cancelled pick delivers null and
            // changes nothing.
            appendPickedPhotoUris(photos, selectedPhotoSlotIndex, listOf(uri))
        }
    }
    // The multiple picker needs a limit above one.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(remainingPhotoCapacity.coerceAtLeast(2)),
    ) { uris ->
        appendPickedPhotoUris(photos, selectedPhotoSlotIndex, uris)
    }
    // Picking a video skips recording: the draft is stored and the screen goes straight to the
    // result form.
    val videoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            val uriString = uri.toString()
            // The file name is generated rather than read from the picked document.
            val fileName = tiduanVideoFileName()
            val mimeType = context.contentResolver.getType(uri)
            // When the content resolver reports no type for the uri, the draft is labelled
            // video/mp4.
            video.value = TiduanLocalVideoDraft(uriString, fileName, mimeType ?: "video/mp4")
            phase.value = TiduanRecordingPhase.Result
        }
    }

    // Restarts when recording toggles, when the start time arrives, or when the display style
    // changes. While recording, it ticks at the style's refresh interval.
    LaunchedEffect(isRecordingVideo.value, recordingStartedAtMs.value, timerDisplayStyle) {
        while (isRecordingVideo.value) {
            val startedAtMs = recordingStartedAtMs.value
            // elapsedRealtime is monotonic, so the timer is not affected by wall-clock changes.
            // Example: started at 10_000 and now 12_500 gives 2_500. A start time later than now
            // is clamped to 0.
            recordingElapsedMs.value = if (startedAtMs != null) {
                (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L)
            } else {
                0L
            }
            val limitMs = activeVideoLimitMs.value
            // Example: limit 2_000 and elapsed 2_500 with a live recording trigger the stop. The
            // break ends this loop, and a restart waits for the recording flag to change.
            if (limitMs != null && recordingElapsedMs.value >= limitMs && activeRecording.value != null) {
                stopVideoRecording(activeRecording)
                break
            }
            delay(tiduanRecordingElapsedRefreshIntervalMs(timerDisplayStyle))
        }
    }

    // rememberUpdatedState lets the runtime, created once per project, always call a lambda
    // holding the latest selected variant, uiState and other values instead of those from its
    // first composition.
    val latestJumpRopeUpdateHandler = rememberUpdatedState { update: TiduanJumpRopeRecognitionUpdate ->
        handleJumpRopeRecognitionUpdate(
            isJumpRopeProject,
            selectedVariant,
            audioCueScheduler,
            feedbackCoordinator,
            project,
            jumpRopeRecognitionGeneration,
            jumpRopeFinished,
            jumpRopeRuntimeRef,
            jumpRopeLastSampleTimestampMs,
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
            jumpRopeRecognitionDraft,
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
    // A new runtime is created only for a new project or executor. It posts updates through the
    // main executor to the newest handler above.
    val jumpRopeRuntime = remember(project.id, mainExecutor) {
        TiduanJumpRopeRecognitionRuntime(mainExecutor) { update ->
            latestJumpRopeUpdateHandler.value(update)
        }
    }
    // The ref is filled after composition, so helpers that read jumpRopeRuntimeRef see null on the
    // very first frame.
    LaunchedEffect(jumpRopeRuntime) {
        jumpRopeRuntimeRef.value = jumpRopeRuntime
    }
    // Cancels the runtime when the screen leaves composition or a new runtime replaces this one.
    DisposableEffect(jumpRopeRuntime) {
        onDispose {
            jumpRopeRuntime.cancel()
        }
    }

    // Lens facing and recognition generation are read through lambdas, so the analyzer sees
    // current values without being recreated when they change.
    val jumpRopeAnalyzer = remember(project.id, jumpRopeRuntime) {
        // Built from the runtime it feeds. Its generation getter lets frames from a finished or
        // replaced session be told apart from the current one.
        TiduanJumpRopeFrameAnalyzer(
            { cameraLensFacing.intValue },
            jumpRopeRuntime,
            { jumpRopeRecognitionGeneration.value },
        )
    }
    LaunchedEffect(jumpRopeAnalyzer) {
        jumpRopeAnalyzerRef.value = jumpRopeAnalyzer
    }

    // Runs once per entry into composition, and only when camera permission is missing at that
    // time.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission.value) {
            requestCameraPermissions(permissionLauncher)
        }
    }

    // Stops any recording still running when the screen leaves composition, so the camera is not
    // left capturing.
    DisposableEffect(Unit) {
        onDispose { activeRecording.value?.stop() }
    }

    // Clamps to the whole slot range, not to the number of filled photos, so an empty slot can
    // remain selected.
    LaunchedEffect(photoDrafts.size) {
        selectedPhotoSlotIndex.intValue = selectedPhotoSlotIndex.intValue.coerceIn(0, TiduanMaxPhotoCount - 1)
    }

    LaunchedEffect(video.value?.uriString) {
        // Measures the newly set video. No video gives 0.
        val durationMs = video.value?.uriString?.let { tiduanVideoDurationMs(context, Uri.parse(it)) } ?: 0L
        videoDurationMs.value = durationMs
        // Keeps the cover time inside the new video. Example: a cover at 12_000 ms with an 8_000
        // ms video becomes 8_000; with no video it becomes 0.
        coverFrameTimeMs.value = coverFrameTimeMs.value.coerceIn(0L, durationMs.coerceAtLeast(0L))
        // Each new video starts with the default upload option for its duration. Clearing the
        // video clears the choice.
        selectedVideoUploadOptionId.value = video.value
            ?.let { TiduanVideoUploadDurationOption.defaultOption(durationMs)?.id }
    }

    // A time limit exists only for the plain "jump_rope" recognition type. Other types, including
    // target count, get null here.
    val jumpRopeDurationMs = selectedVariant
        ?.let { tiduanJumpRopeVariantDurationMs(it) }
        ?.takeIf { project.recognitionType == "jump_rope" }
    val jumpRopeTargetProgress = selectedVariant?.let {
        // Before any output arrives, progress is computed with a count of 0.
        tiduanJumpRopeTargetProgress(project.recognitionType, it, jumpRopeOutput.value?.count ?: 0)
    }
    val jumpRopeTargetCount = selectedVariant?.let { tiduanJumpRopeTargetCount(project.recognitionType, it) }
    // Whether the project's result unit fits what the recognition produces.
    val resultUnitMatchesRecognition = when {
        // Target count recognition measures how long reaching the count takes, so the project must
        // record a time unit.
        project.recognitionType == "jump_rope_target_count" -> tiduanIsTimeResultUnit(project.resultUnitCode)
        // Trace: unit "count" skips this branch and lands in true. " Times " trims and lowercases
        // to "times", giving true. "seconds" gives false. A null unit gives false, because the set
        // does not contain null.
        project.recognitionType == "jump_rope" && project.resultUnitCode != "count" ->
            setOf("count", "times").contains(project.resultUnitCode?.trim()?.lowercase(Locale.ROOT))
        else -> true
    }

    // Jump rope projects take their mode from the recognition session. Other projects are Idle
    // until recording starts, then timing, countdown or manual.
    val recordingMode: TiduanRecordingMode = when {
        // Takes the session generation, counter phase, finished flag, time limit, current count
        // and target, so the mode can reflect whether a session exists and what stage its counter
        // is in.
        isJumpRopeProject -> tiduanRecordingModeFromJumpRope(
            jumpRopeRecognitionGeneration.value,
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
            // Example: a 60_000 limit with 61_500 elapsed gives a remaining time of 0, never a
            // negative one.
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

    // The capture-ready flag parses as (photo mode with image capture) or (video mode with video
    // capture), since && binds tighter than ||.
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
    // When the mode gives no timer text, jump rope falls back to the elapsed time of a Counting
    // phase, rounded to whole milliseconds. Otherwise the text is null.
    val viewfinderTimerText = tiduanRecordingViewfinderTimerText(recordingMode, timerDisplayStyle)
        ?: (jumpRopeOutput.value?.phase as? TiduanJumpRopeCounterPhase.Counting)?.let {
            tiduanFormatRecordingTimerMilliseconds(it.elapsedMs.roundToLong(), timerDisplayStyle)
        }
    // Only jump rope projects get an overlay. Its flags say whether a session exists, whether it
    // finished and whether a time limit applies.
    val jumpRopeOverlayState = if (isJumpRopeProject) {
        tiduanJumpRopeOverlayState(
            jumpRopeOutput.value,
            jumpRopeTargetProgress,
            jumpRopeRecognitionGeneration.value != null,
            jumpRopeFinished.value,
            jumpRopeDurationMs != null,
            project.recognitionType,
            jumpRopeTargetCount,
        )
    } else {
        null
    }

    // Errors reported by the home state are dismissed through onDismissError, which the caller
    // owns. The dialog stays up until the home state clears the message.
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

    // Camera and media errors live in local state and are cleared directly by either button.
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

    // The warning names video and cover when a video draft exists, and the whole draft otherwise.
    // Confirming runs onStopRecording, which receives onBack and the recording state.
    if (showDiscardDialog.value) {
        TiduanConfirmationDialog(
            "放弃本次记录",
            if (video.value != null) "本地视频和封面会被删除。" else "本次记录草稿会被删除。",
            "确认放弃",
            { onStopRecording(onBack, showDiscardDialog, isDiscardingRecording, activeRecording) },
            { showDiscardDialog.value = false },
            confirmVariant = TiduanActionButtonVariant.Destructive,
        )
    }

    // The dialog is hidden before the reset runs. The reset clears recording, recognition, video
    // and photo states, so the next capture starts from nothing.
    if (showRetakeDialog.value) {
        TiduanConfirmationDialog(
            "重新记录",
            "当前记录不会保存。",
            "确认重来",
            {
                showRetakeDialog.value = false
                retakeCurrentRecording(
                    isJumpRopeProject,
                    audioCueScheduler,
                    feedbackCoordinator,
                    jumpRopeRuntimeRef,
                    jumpRopeRecognitionGeneration,
                    jumpRopeOutput,
                    jumpRopeFinished,
                    jumpRopeCountingStartedAtMs,
                    jumpRopeLastSampleTimestampMs,
                    jumpRopeOutputHistory,
                    jumpRopeRecognitionDraft,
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

    // The result form takes over the whole screen. The early return below keeps the camera
    // scaffold out of composition during this phase.
    if (phase.value == TiduanRecordingPhase.Result) {
        // Submission needs a non-blank variant id and, when the project requires a score, a score
        // that is not only whitespace. Example: a score of "  " fails.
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
                    // Called from the result form to add more photos. It receives both launchers
                    // and the remaining capacity so the helper can choose between them or report
                    // an error.
                    launchPhotoPickerForRemainingCapacity(
                        remainingPhotoCapacity,
                        singlePhotoPickerLauncher,
                        photoPickerLauncher,
                        mediaError,
                    )
                },
                { timeMs -> coverFrameTimeMs.value = timeMs },
                { text -> note.value = text.take(TiduanMaxNoteLength) },
                { photo ->
                    photos.value = photos.value.map { draft ->
                        if (draft == null || draft.uriString == photo.uriString) null else draft
                    }
                },
                { text -> scoreText.value = text },
                { option -> selectedVideoUploadOptionId.value = option.id },
                { submission ->
                    onSubmissionCreated(
                        submission,
                        context,
                        scope,
                        { resultSubmission, submitContext, recordingStore, isPreparingState, progressState, mediaErrorState -> submitTiduanRecord(resultSubmission, submitContext, recordingStore, onSubmit, isPreparingState, progressState, mediaErrorState) },
                        localRecordingStore,
                        isPreparingSubmission,
                        preparationProgress,
                        mediaError,
                    )
                },
                { target ->
                    val selectionId = tiduanTargetSelectionId(target)
                    // Toggles one target by its selection id. The set is rebuilt when pending
                    // targets or the variant change.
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
        // Returning here skips the system bar setup and the scaffold below. The viewfinder and its
        // camera binding leave composition while the result form is shown.
        return
    }

    // Sets the system bar look for the camera screen, using the card surface colour that the
    // scaffold below also uses.
    TiduanSystemBarAppearance(false, true, TiduanSemanticColor.surfaceCard)
    // The scaffold consumes window insets and passes innerPadding down. Its top and bottom bars
    // are empty because the content draws its own overlay and controls.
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
            jumpRopeRecognitionGeneration,
            audioCueScheduler,
            feedbackCoordinator,
            jumpRopeFinished,
            jumpRopeCountingStartedAtMs,
            jumpRopeLastSampleTimestampMs,
            jumpRopeOutputHistory,
            jumpRopeRecognitionDraft,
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

/**
 * True only when the platform reports the permission as granted for this context.
 */
internal fun Context.tiduanHasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * The id a pending target is selected under, the same scheme as profileRecordEditTargetId:
 * "task:<team>:<task>" for a check-in task, "free:<team>" otherwise.
 */
internal fun tiduanTargetSelectionId(target: TiduanHomePendingCheckInTaskTarget): String =
    target.checkinTaskId?.let { checkinTaskId -> "task:${target.teamId}:$checkinTaskId" } ?: "free:${target.teamId}"

// Scaffold content of the recording screen: camera viewfinder, recording controls and the top overlay.
@Composable
private fun TiduanPersonalExerciseRecordingContent(
    phaseState: MutableState<TiduanRecordingPhase>,
    view: TiduanExerciseProjectView,
    variantView: TiduanExerciseProjectVariantView?,
    photoDrafts: List<TiduanLocalPhotoDraft>,
    videoDraftState: MutableState<TiduanLocalVideoDraft?>,
    scoreTextState: MutableState<String>,
    noteState: MutableState<String>,
    isRecordingState: MutableState<Boolean>,
    showDiscardDialogState: MutableState<Boolean>,
    onClose: () -> Unit,
    timerText: String?,
    isJumpRope: Boolean,
    jumpRopeAnalyzer: TiduanJumpRopeFrameAnalyzer,
    overlayState: TiduanJumpRopeOverlayState?,
    imageCaptureState: MutableState<ImageCapture?>,
    videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    zoomRatioState: MutableState<Float>,
    messageState: MutableState<String?>,
    selectedIndexState: MutableIntState,
    mediaModeState: MutableState<TiduanRecordMediaMode>,
    remainingPhotoCapacity: Int,
    singlePhotoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    videoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    cameraLensFacingState: MutableIntState,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    activeVariants: List<TiduanExerciseProjectVariantView>,
    pendingVariantIds: Set<String>,
    primaryButtonState: TiduanPrimaryRecordingButtonState,
    recordingMode: TiduanRecordingMode,
    uiState: TiduanHomeUiState,
    selectedVariantIdState: MutableState<String>,
    jumpRopeOutputState: MutableState<TiduanJumpRopeCounterOutput?>,
    recognitionGenerationState: MutableState<Int?>,
    audioCueScheduler: TiduanJumpRopeAudioCueScheduler,
    feedbackCoordinator: TiduanJumpRopeFeedbackCoordinator,
    isFinishingState: MutableState<Boolean>,
    countingStartState: MutableState<Long?>,
    lastSampleTimestampMsState: MutableState<Double?>,
    burnInEventsState: MutableState<List<TiduanJumpRopeCountBurnInEvent>>,
    recognitionDraftState: MutableState<TiduanRecognitionResultDraft?>,
    runtimeState: MutableState<TiduanJumpRopeRecognitionRuntime?>,
    frameAnalyzerState: MutableState<TiduanJumpRopeFrameAnalyzer?>,
    recordingElapsedMsState: MutableState<Long>,
    coroutineScope: CoroutineScope,
    activeRecordingState: MutableState<Recording?>,
    manualStopRequestedState: MutableState<Boolean>,
    recordingLimitMsState: MutableState<Long?>,
    recordingStartedAtMsState: MutableState<Long?>,
    autoFilledScoreTextState: MutableState<String?>,
    context: Context,
    mainExecutor: Executor,
    photoSlotsState: MutableState<List<TiduanLocalPhotoDraft?>>,
    showRetakeDialogState: MutableState<Boolean>,
    onJumpRopeSensitivityChange: (TiduanJumpRopeRecognitionSensitivity) -> Unit,
    showMediaTabs: Boolean,
    hasCameraPermissionState: MutableState<Boolean>,
    prepareCountdownMs: Long,
    hasAudioPermissionState: MutableState<Boolean>,
    contentPadding: PaddingValues,
) {
    // Only the Recording phase draws anything here. In the Result phase the parent returns before
    // composing the scaffold.
    when (readRecordingPhase(phaseState)) {
        TiduanRecordingPhase.Recording -> {
            // A Box lets the top overlay, composed last, sit above the column that holds the
            // viewfinder and controls.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(TiduanSemanticColor.surfaceCard),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Values for the viewfinder are read once per composition through the read
                    // helpers. The zoom ratio comes through readProgress and the lens facing
                    // through readSelectedSlotIndex, as these states are typed.
                    val mediaMode = readMediaMode(mediaModeState)
                    val hasCameraPermission = readPermissionsGranted(hasCameraPermissionState)
                    val isCapturing = readRecordingActive(isRecordingState)
                    val durationMs = readElapsedMillis(recordingElapsedMsState)
                    val zoomRatio = readProgress(zoomRatioState)
                    val cameraLensFacing = readSelectedSlotIndex(cameraLensFacingState)
                    val viewfinderPhotoDrafts = readPhotoSlots(photoSlotsState)
                    val selectedIndex = readSelectedSlotIndex(selectedIndexState)
                    // When the camera binds, its capture use cases are stored so later capture
                    // actions can use them. The zoom state is seeded from the camera's current
                    // zoom, or 1f if the camera or its zoom state is null. The camera flip writes
                    // 0 when the lens facing is 1 and 1 for any other value, so an unexpected value
                    // comes back to the back camera on the first tap.
                    TiduanRecordingViewfinder(
                        evidenceMode = mediaMode,
                        hasCameraPermission = hasCameraPermission,
                        isRecordingVideo = isCapturing,
                        recordingElapsedMs = durationMs,
                        timerText = timerText,
                        currentZoomRatio = zoomRatio,
                        cameraLensFacing = cameraLensFacing,
                        project = view,
                        jumpRopeAnalyzer = if (isJumpRope) jumpRopeAnalyzer else null,
                        jumpRopeOverlay = overlayState,
                        photoSlots = viewfinderPhotoDrafts,
                        selectedPhotoSlotIndex = selectedIndex,
                        modifier = Modifier.weight(1f),
                        onCameraReady = { imageCapture, videoCaptureInstance, camera ->
                            setImageCapture(imageCaptureState, imageCapture)
                            setVideoCapture(videoCaptureState, videoCaptureInstance)
                            setProgress(
                                zoomRatioState,
                                camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 1f,
                            )
                        },
                        onZoomRatioChanged = { ratio -> setProgress(zoomRatioState, ratio) },
                        onCameraError = { message -> setMediaError(messageState, message) },
                        onSelectPhotoSlot = { index -> setSelectedSlotIndex(selectedIndexState, index) },
                        onPickFromAlbum = {
                            onPhotoOrVideoPickClick(
                                jumpRopeEnabled = isJumpRope,
                                videoLauncher = videoPickerLauncher,
                                mediaModeState = mediaModeState,
                                remainingCapacity = remainingPhotoCapacity,
                                imagePickerLauncher = singlePhotoPickerLauncher,
                                multiImagePickerLauncher = photoPickerLauncher,
                                messageState = messageState,
                            )
                        },
                        onFlipCamera = { setIndexValue(cameraLensFacingState, if (readSelectedSlotIndex(cameraLensFacingState) == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK) },
                        onRequestPermission = { requestCameraPermissions(permissionLauncher) },
                    )
                    val controlsMediaMode = readMediaMode(mediaModeState)
                    // True when the selected slot holds a photo. An index past the list gives null
                    // through getOrNull instead of throwing.
                    val hasSelectedPhoto = readPhotoSlots(photoSlotsState)
                        .getOrNull(readSelectedSlotIndex(selectedIndexState)) != null
                    val hasVideoDraft = readVideoDraft(videoDraftState) != null
                    val isCapturingState = readRecordingActive(isRecordingState)
                    // Example: in Photo mode with two drafts this is true. In non-jump-rope video
                    // it is true only while recording, so a finished recorded video does not count
                    // as present evidence here.
                    val hasMediaDraft =
                        if (readMediaMode(mediaModeState) == TiduanRecordMediaMode.Photo) {
                            photoDrafts.isNotEmpty()
                        } else if (!isJumpRope) {
                            readRecordingActive(isRecordingState)
                        } else {
                            // Jump rope video also counts a running recognition session or a
                            // finished video draft. Media stays "present" between stopping and
                            // saving.
                            readJumpCount(recognitionGenerationState) != null ||
                                readRecordingActive(isRecordingState) ||
                                readVideoDraft(videoDraftState) != null
                        }
                    // The primary recording button is only passed in Video mode, so Photo mode
                    // falls back to the controls area's own button. Switching media mode is blocked
                    // while capturing and, for jump rope, while a recognition session is running.
                    // Voice control is only interactive for jump rope in Video mode while the
                    // recording mode is Idle.
                    TiduanRecordingControlsArea(
                        evidenceMode = controlsMediaMode,
                        hasCurrentPhoto = hasSelectedPhoto,
                        hasVideo = hasVideoDraft,
                        isRecordingVideo = isCapturingState,
                        hasCurrentEvidence = hasMediaDraft,
                        variants = activeVariants,
                        pendingVariantIds = pendingVariantIds,
                        selectedVariantId = readLabel(selectedVariantIdState),
                        primaryText = null,
                        primaryState = if (readMediaMode(mediaModeState) == TiduanRecordMediaMode.Video) {
                            primaryButtonState
                        } else {
                            null
                        },
                        variantSelectorEnabled = !readRecordingActive(isRecordingState) && (!isJumpRope || readJumpCount(recognitionGenerationState) == null),
                        showsJumpRopeSensitivityControl = isJumpRope &&
                            readMediaMode(mediaModeState) == TiduanRecordMediaMode.Video &&
                            recordingMode == TiduanRecordingMode.Idle,
                        jumpRopeSensitivity = uiState.jumpRopeRecognitionSensitivity,
                        onSelectVariant = { value -> setTitleText(selectedVariantIdState, value) },
                        onRetake = { setConfirmVisible(showRetakeDialogState, true) },
                        onPrimaryClick = {
                            onRecordButtonClick(
                                jumpRopeEnabled = isJumpRope,
                                exerciseView = view,
                                variantView = variantView,
                                mediaModeState = mediaModeState,
                                jumpRopeOutputState = jumpRopeOutputState,
                                recognitionGenerationState = recognitionGenerationState,
                                audioCueScheduler = audioCueScheduler,
                                feedbackCoordinator = feedbackCoordinator,
                                homeUiState = uiState,
                                hasCameraPermissionState = hasCameraPermissionState,
                                permissionLauncher = permissionLauncher,
                                videoCaptureState = videoCaptureState,
                                mediaErrorState = messageState,
                                cameraLensFacingState = cameraLensFacingState,
                                videoDraftState = videoDraftState,
                                scoreTextState = scoreTextState,
                                isFinishingState = isFinishingState,
                                countingStartState = countingStartState,
                                lastSampleTimestampMsState = lastSampleTimestampMsState,
                                burnInEventsState = burnInEventsState,
                                recognitionDraftState = recognitionDraftState,
                                runtimeState = runtimeState,
                                prepareCountdownMs = prepareCountdownMs,
                                scope = coroutineScope,
                                frameAnalyzerState = frameAnalyzerState,
                                recordingElapsedMsState = recordingElapsedMsState,
                                activeRecordingState = activeRecordingState,
                                manualStopRequestedState = manualStopRequestedState,
                                recordingLimitMsState = recordingLimitMsState,
                                isRecordingState = isRecordingState,
                                recordingStartedAtMsState = recordingStartedAtMsState,
                                autoFilledScoreTextState = autoFilledScoreTextState,
                                executor = mainExecutor,
                                imageCaptureState = imageCaptureState,
                                context = context,
                                selectedPhotoSlotIndexState = selectedIndexState,
                                photoSlotsState = photoSlotsState,
                                hasAudioPermissionState = hasAudioPermissionState,
                                phaseState = phaseState,
                            )
                        },
                        onFinish = { setRecordingPhase(phaseState, TiduanRecordingPhase.Result) },
                        onJumpRopeSensitivityChange = onJumpRopeSensitivityChange,
                    )
                    // Tabs are disabled during capture or while a recognition session is running.
                    // onSelected repeats the same check because the enabled value is fixed at
                    // composition, and the state may change before the tap is delivered.
                    if (showMediaTabs) {
                        TiduanRecordingMediaModeTabs(
                            selectedEvidenceMode = readMediaMode(mediaModeState),
                            isEnabled = !readRecordingActive(isRecordingState) &&
                                readJumpCount(recognitionGenerationState) == null,
                            onSelect = { selectedMode ->
                                if (!readRecordingActive(isRecordingState) && readJumpCount(recognitionGenerationState) == null) {
                                    // Changes the mode only if nothing is capturing and no
                                    // recognition session runs at the moment of the tap.
                                    setMediaMode(mediaModeState, selectedMode)
                                }
                            },
                        )
                    }
                }
                // The overlay is the Box's last child, so it is drawn above the viewfinder and
                // controls. The subtitle uses the variant name when there is one, otherwise a
                // caption for the project's record media type. Closing goes through
                // onConfirmClick with the draft, score, note, recording and dialog states, not
                // straight to onClose.
                TiduanRecordingTopOverlay(
                    title = view.name,
                    subtitle = variantView?.name ?: tiduanRecordMediaCaption(view.recordMediaType),
                    onClose = {
                        onConfirmClick(
                            photoDraftsList = photoDrafts,
                            onClose = onClose,
                            videoDraftState = videoDraftState,
                            scoreTextState = scoreTextState,
                            noteState = noteState,
                            isRecordingState = isRecordingState,
                            showDiscardDialogState = showDiscardDialogState,
                        )
                    },
                )
            }
        }

        // Nothing is drawn in this branch.
        TiduanRecordingPhase.Result -> Unit
    }
}
