package com.elberia.tiduan.feature.home

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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

private fun readRecordingPhase(state: MutableState<TiduanRecordingPhase>): TiduanRecordingPhase = state.value

private fun readMediaMode(state: MutableState<TiduanRecordMediaMode>): TiduanRecordMediaMode = state.value

private fun readStatusText(state: MutableState<String>): String = state.value

private fun readSelectedSlotIndex(state: MutableIntState): Int = state.intValue

private fun readTitle(state: MutableState<String>): String = state.value

private fun readSubtitle(state: MutableState<String>): String = state.value

private fun readPhotoSlots(state: MutableState<List<TiduanLocalPhotoDraft>>): List<TiduanLocalPhotoDraft> = state.value

private fun readVideoDraft(state: MutableState<TiduanLocalVideoDraft?>): TiduanLocalVideoDraft? = state.value

private fun readElapsedMillis(state: MutableState<Long>): Long = state.value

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

private fun readProgress(state: MutableState<Float>): Float = state.value

private fun setProgress(state: MutableState<Float>, value: Float) {
    state.value = value
}

internal fun readActiveRecording(state: MutableState<Recording?>): Recording? = state.value

private fun readTimestamp(state: MutableState<Long?>): Long? = state.value

private fun readLabel(state: MutableState<String>): String = state.value

private fun readCameraReady(state: MutableState<Boolean>): Boolean = state.value

private fun setCameraReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPermissionsGranted(state: MutableState<Boolean>): Boolean = state.value

private fun setPermissionsGranted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRecordingActive(state: MutableState<Boolean>): Boolean = state.value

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

private fun setConfirmVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readJumpCount(state: MutableState<Int?>): Int? = state.value

private fun readCounterOutput(state: MutableState<TiduanJumpRopeCounterOutput?>): TiduanJumpRopeCounterOutput? = state.value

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

private fun onRecordButtonClick(
    state: TiduanHomeUiState,
    function: () -> Unit,
    state1: MutableState<Boolean>,
    state2: MutableState<TiduanRecordingPhase>,
    state3: MutableState<Boolean>
): Unit {
    // Clicks are ignored while a record is being submitted, whether the screen state or the local
    // flag says so. This guards against a second submission or a restart mid-upload.
    if (!state.isSubmittingRecord && !readSubmitting(state1)) {
        // In the Result phase a click opens the dialog instead of running the action, so a
        // finished result is not replaced without going through that dialog.
        if (readRecordingPhase(state2) == TiduanRecordingPhase.Result) {
            setShowDialog(state3, true)
        } else {
            function()
        }
    }
    return Unit
}

// Fills empty photo slots with the picked images, starting from the selected slot.
private fun appendPickedPhotoUris(
    state: MutableState<List<TiduanLocalPhotoDraft>>,
    state1: MutableIntState,
    list: List<Uri>
) {
    if (!list.isEmpty()) {
        val list1 = readPhotoSlots(state).toMutableList()
        // Clamps a stale selection into the slot list. The list is assumed to hold at least one
        // slot, since for an empty list the upper bound would be -1.
        var slotIndex: Int = readSelectedSlotIndex(state1).coerceIn(0, list1.lastIndex)

        for (uri in list) {
            // When no slot is free for this URI, the URI is skipped. Picks beyond the remaining
            // capacity are dropped without an error.
            val targetIndex: Int = tiduanPhotoInsertSlotIndex(list1, slotIndex) ?: continue
            val uriText: String = uri.toString()
            val displayName: String = tiduanPhotoFileName()
            list1.set(targetIndex, TiduanLocalPhotoDraft(uriText, displayName))
            // After each insert the cursor moves to the next empty slot. With slots [A, _, B, _]
            // and selection 1, two picks fill 1 and then 3.
            slotIndex = tiduanNextEmptyPhotoSlotIndex(list1, targetIndex)
        }

        setPhotoSlots(state, list1)
        // The selection ends on whatever slot the last insert pointed to, so the next pick or
        // capture continues from there.
        setSelectedSlotIndex(state1, slotIndex)
    }
}

private fun launchPhotoPickerForRemainingCapacity(
    remainingCapacity: Int,
    singlePhotoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    multiplePhotoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    mediaError: MutableState<String?>
): Unit {
    // Zero or negative capacity means every slot is full. The message matches the nine-slot limit
    // that capture also assumes.
    if (remainingCapacity <= 0) {
        setMediaError(mediaError, "最多选择 9 张图片。")
        return
    } else if (remainingCapacity == 1) {
        singlePhotoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } else {
        multiplePhotoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}

internal fun requestCameraPermissions(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    // Both permissions are asked for in one prompt. The launcher result reports each one
    // separately.
    launcher.launch(arrayOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO"))
}

// Takes a photo into a shared cache file and stores it in the selected photo slot.
private fun captureCurrentPhoto(
    executor: Executor,
    state: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    state1: MutableState<ImageCapture?>,
    mediaError: MutableState<String?>,
    context: Context,
    selectedPhotoSlotIndex: MutableIntState,
    photoSlots: MutableState<List<TiduanLocalPhotoDraft>>
) {
    // Without permission this only starts the request. The user has to tap again after granting.
    if (!readPermissionsGranted(state)) {
        requestCameraPermissions(launcher)
    } else {
        val capture: ImageCapture? = readImageCapture(state1)
        // The capture use case is null until the camera is bound, so an early tap only shows a
        // message.
        if (capture == null) {
            setMediaError(mediaError, "相机还在准备中，请稍后再试。")
        } else {
            val fileResult: Result<File> = runCatching {
                createTiduanSharedCacheFile(context, "shared_images", tiduanPhotoFileName())
            }
            // If the cache file cannot be created, no picture is taken. Past this check,
            // getOrThrow returns the file and does not throw.
            if (fileResult.exceptionOrNull() != null) {
                setMediaError(mediaError, "无法准备照片文件。")
            } else {
                val file: File = fileResult.getOrThrow()
                val outputFileOptions: ImageCapture.OutputFileOptions = ImageCapture.OutputFileOptions.Builder(file).build()
                capture.takePicture(
                    outputFileOptions,
                    executor,
                    object : ImageCapture.OnImageSavedCallback {
                        override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                            // The slot stores a FileProvider URI for the cache file rather than
                            // the raw path. The file name becomes the display name.
                            val photoDraft: TiduanLocalPhotoDraft = TiduanLocalPhotoDraft(
                                tiduanFileProviderUri(context, file).toString(),
                                file.name
                            )
                            // The slot is read when the image is saved, not when the shutter
                            // fires, so a selection change in between decides the target. The
                            // clamp to 0..8 assumes nine slots.
                            val slotIndex: Int = readSelectedSlotIndex(selectedPhotoSlotIndex).coerceIn(0, 8)
                            val nextSlots: MutableList<TiduanLocalPhotoDraft> = readPhotoSlots(photoSlots).toMutableList()
                            // This overwrites any photo already in the selected slot, unlike
                            // picking, which only fills empty slots.
                            nextSlots.set(slotIndex, photoDraft)
                            setPhotoSlots(photoSlots, nextSlots)
                            setSelectedSlotIndex(
                                selectedPhotoSlotIndex,
                                tiduanNextEmptyPhotoSlotIndex(nextSlots, slotIndex)
                            )
                        }

                        override fun onError(exception: ImageCaptureException) {
                            // The camera's own message is shown when it has one, with a generic
                            // retry text as fallback.
                            setMediaError(mediaError, exception.message ?: "拍照失败，请重试。")
                        }
                    }
                )
            }
        }
    }
}
