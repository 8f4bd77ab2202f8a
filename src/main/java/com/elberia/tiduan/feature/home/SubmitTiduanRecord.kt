/*
 * Turns a record submission into upload payloads and hands them to onSubmit. Each photo is
 * re-encoded as JPEG. An optional video gets a prepared upload file, a raw copy in the local
 * recording store, a cover image and recognition metadata. All media work runs inside one
 * runCatching, so a failure at any step drops the whole payload. Either way the preparing flag and
 * progress are cleared, and only failure writes mediaError.
 */
package com.elberia.tiduan.feature.home

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.elberia.tiduan.core.cache.TiduanLocalRecordingStore
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordSource
import com.elberia.tiduan.feature.profile.ProfileRecordEditMatchScoreInput
import com.elberia.tiduan.feature.profile.TiduanExerciseRecordCreateResultSubmission
import kotlinx.serialization.json.buildJsonObject
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Clears isPreparingSubmission and localSubmissionProgress but never sets them, so they end as
 * false and null whichever branch runs.
 */
internal suspend fun submitTiduanRecord(
    submission: TiduanExerciseRecordCreateResultSubmission,
    context: Context,
    localRecordingStore: TiduanLocalRecordingStore,
    onSubmit: (
        String,
        String,
        String,
        ProfileRecordEditMatchScoreInput?,
        List<TiduanRecordPhotoUpload>,
        TiduanRecordVideoUpload?,
        List<TiduanHomePendingCheckInTaskTarget>,
    ) -> Unit,
    isPreparingSubmission: MutableState<Boolean>,
    localSubmissionProgress: MutableState<TiduanRecordSubmissionProgress?>,
    mediaError: MutableState<String?>,
) {
    val payloadResult = runCatching {
        // Photos are mapped in order; if any photo fails, the exception ends the runCatching and
        // no partial list reaches onSubmit.
        val photoUploads = submission.photos.map { photo ->
            val photoUri = Uri.parse(photo.uriString)
            TiduanRecordPhotoUpload(
                fileName = photo.fileName,
                jpegData = makeTiduanRecordJPEGData(context, photoUri),
            )
        }
        // Stays null when the submission has no video, and onSubmit then receives a null video
        // upload.
        val videoUpload = submission.video?.let { video ->
            val videoUri = Uri.parse(video.uriString)
            val recognitionDraft = video.recognitionDraft
            // The trimmed text must parse as a number, e.g. " 12.5 " gives 12.5; text like "12
            // reps" gives null.
            val currentResultValue = submission.resultText.trim().toDoubleOrNull()
            // A null recognition here is replaced by an empty JSON object when the upload is
            // built.
            val recognition = if (recognitionDraft == null) {
                null
            } else {
                buildJsonObject {
                    // Draft metadata is copied first, so the two keys put afterwards overwrite any
                    // entries with the same names.
                    recognitionDraft.recognitionMetadata.forEach { (key, value) ->
                        put(key, value)
                    }
                    // True only when the parsed result differs from the recognized value by at
                    // least 1e-6, e.g. 12.5 against 12.0; unparseable text yields false.
                    put(
                        "adjustedByUser",
                        kotlinx.serialization.json.JsonPrimitive(
                            currentResultValue?.let { kotlin.math.abs(it - recognitionDraft.resultValue) >= 1e-6 } == true
                        ),
                    )
                    // Written only when the result text parses as a number.
                    currentResultValue?.let { put("savedResultValueDisplay", kotlinx.serialization.json.JsonPrimitive(it)) }
                }
            }
            // Falls back from the user's choice, to the default for this duration, to Original at
            // the raw duration.
            val selectedVideoOption = submission.selectedVideoUploadOption
                ?: TiduanVideoUploadDurationOption.defaultOption(submission.videoDurationMs)
                ?: TiduanVideoUploadDurationOption.Original(submission.videoDurationMs)
            val preparedVideo = prepareTiduanUploadVideoFile(
                context = context,
                inputUri = videoUri,
                rawDurationMs = submission.videoDurationMs,
                uploadOption = selectedVideoOption,
            )
            // Stores the unprocessed input separately from the prepared upload file; only its
            // local ref goes into the upload.
            val localRecording = localRecordingStore.saveRawVideo(
                inputUri = videoUri,
                fileName = video.fileName,
                mimeType = video.mimeType,
            )
            // Upload duration is the option's target clamped to the raw duration, with a negative
            // raw duration treated as 0: target 30000 with raw 12000 gives 12000. The compressed
            // size is dropped when the prepared file reports length 0.
            TiduanRecordVideoUpload(
                file = preparedVideo,
                fileName = preparedVideo.name,
                mimeType = "video/mp4",
                coverJpegData = makeTiduanVideoCoverJPEGData(
                    context = context,
                    uri = videoUri,
                    frameTimeMs = submission.coverFrameTimeMs,
                    recognitionDraft = recognitionDraft,
                ),
                coverFileName = tiduanVideoCoverFileName(),
                coverFrameTimeMs = submission.coverFrameTimeMs,
                rawVideoDurationMs = submission.videoDurationMs,
                uploadVideoDurationMs = selectedVideoOption.targetDurationMs.coerceAtMost(submission.videoDurationMs.coerceAtLeast(0L)),
                uploadVideoSource = selectedVideoOption.source,
                uploadVideoClipRanges = if (selectedVideoOption.isOriginal) {
                    // The original option sends no clip ranges.
                    emptyList()
                } else {
                    tiduanVideoUploadClipRanges(selectedVideoOption.targetDurationMs, submission.videoDurationMs)
                },
                uploadVideoCompressedFileSizeBytes = preparedVideo.length().takeIf { it > 0L },
                rawVideoMetadata =
                    recognitionDraft?.rawVideoMetadataForUpload(submission.videoDurationMs)
                        ?: tiduanLegacyTimerBurnInOverlayMetadataForUpload(submission.videoDurationMs),
                rawVideoLocalRef = localRecording.rawVideoLocalRef,
                recognizedResultValue = recognitionDraft?.resultValue,
                recognitionMetadata = recognition ?: buildJsonObject { },
                recordSource = recognitionDraft?.recordSource ?: TiduanExerciseRecordSource.manual,
                aiRecognizedResultValue = recognitionDraft?.resultValue,
            )
        }
        // Paired so onSuccess can destructure both results together.
        photoUploads to videoUpload
    }

    payloadResult
        .onSuccess { (photoUploads, videoUpload) ->
            isPreparingSubmission.value = false
            localSubmissionProgress.value = null
            // Passes the untrimmed resultText, not the trimmed value parsed for recognition.
            onSubmit(
                submission.variantId,
                submission.resultText,
                submission.note,
                submission.matchScoreInput,
                photoUploads,
                videoUpload,
                submission.selectedTargets,
            )
        }
        .onFailure { error ->
            isPreparingSubmission.value = false
            localSubmissionProgress.value = null
            // The caught error is turned into a display message by tiduanRecordMediaErrorMessage.
            mediaError.value = tiduanRecordMediaErrorMessage(error)
        }
}
