/*
 * Builds a suspend block that uploads a manual record's media one step at a time, then creates the
 * exercise record and folds the result into the home UI state. Photos upload first, then an
 * optional video cover, then the video: either from a file with progress callbacks or from
 * in-memory bytes. Each stage writes a new recordSubmissionProgress into mutableUiState. The
 * collected file ids, the check-in targets and the scoring metadata form a single create input. On
 * success the record is merged into personalRecords and follow-up loads run; on failure the
 * progress is cleared and an error message is set, while cancellation is rethrown.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanCreateExerciseRecordInput
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordSource
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordTargetInput
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.feature.profile.ProfileRecordEditMatchScoreValue

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject

/**
 * Uploads the photos, the video cover and the video of a manual record, then creates the
 * exercise record and updates the home state with the result.
 */
internal fun TiduanHomeViewModel.submitPersonalManualRecordTask(
    photoUploads: List<TiduanRecordPhotoUpload>,
    videoUpload: TiduanRecordVideoUpload?,
    selectedTargets: List<TiduanHomePendingCheckInTaskTarget>?,
    project: TiduanExerciseProjectView,
    variant: TiduanExerciseProjectVariantView,
    matchScore: ProfileRecordEditMatchScoreValue?,
    note: String,
    submittedResultValue: Double?,
    selectedVariantUnitCode: String?,
    onSubmitted: (TiduanExerciseRecordView) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    runCatching {
        // Photos upload one at a time in list order through the cover JPEG uploader, and each sets
        // the UploadingCover stage first. Any failed upload ends the whole submission through
        // runCatching.
        val photoFiles = photoUploads.map { upload ->
            mutableUiState.update {
                it.copy(
                    recordSubmissionProgress = TiduanRecordSubmissionProgress(TiduanRecordSubmissionStage.UploadingCover),
                )
            }
            fileRepository.uploadCoverJpegData(upload.jpegData, upload.fileName)
        }
        val photoFileIds = photoFiles.map { it.id }
        // Runs only when a video exists and carries cover bytes. A missing cover file name falls
        // back to a fixed default.
        val coverFile = videoUpload?.coverJpegData?.let { coverJpegData ->
            mutableUiState.update {
                it.copy(
                    recordSubmissionProgress = TiduanRecordSubmissionProgress(TiduanRecordSubmissionStage.UploadingCover),
                )
            }
            fileRepository.uploadCoverJpegData(
                coverJpegData,
                videoUpload.coverFileName ?: "tiduan-video-cover.jpg",
            )
        }
        // The video cover takes precedence. Otherwise the first photo becomes the cover, and with
        // neither the id stays null.
        val coverFileId = coverFile?.id ?: photoFileIds.firstOrNull()
        val videoFileId = if (videoUpload == null) {
            null
        } else {
            val videoFile = videoUpload.file
            // With no file handle the raw bytes are uploaded directly, without setting a progress
            // stage, and missing data is sent as an empty array.
            if (videoFile == null) {
                fileRepository.uploadExerciseVideoData(
                    videoUpload.data ?: ByteArray(0),
                    videoUpload.fileName,
                    videoUpload.mimeType,
                ).id
            } else {
                // Progress starts at 0.0 so the video stage shows before the first callback
                // arrives.
                mutableUiState.update {
                    it.copy(
                        recordSubmissionProgress = TiduanRecordSubmissionProgress(
                            TiduanRecordSubmissionStage.UploadingVideo,
                            0.0,
                        ),
                    )
                }
                fileRepository.uploadExerciseVideoFile(
                    videoFile,
                    videoUpload.fileName,
                    videoUpload.mimeType,
                ) { progress ->
                    mutableUiState.update {
                        // Each callback replaces the whole progress object with the newly reported
                        // value.
                        it.copy(
                            recordSubmissionProgress = TiduanRecordSubmissionProgress(
                                TiduanRecordSubmissionStage.UploadingVideo,
                                progress,
                            ),
                        )
                    }
                }.id
            }
        }
        mutableUiState.update {
            it.copy(
                recordSubmissionProgress = TiduanRecordSubmissionProgress(TiduanRecordSubmissionStage.CreatingRecord),
            )
        }
        // Explicit targets win; only when they are null are the pending check-in targets for this
        // project and variant read from current state. An empty explicit list is kept as it is.
        val targets = (
            selectedTargets
                ?: mutableUiState.value.pendingCheckInCounts.targets(project.id, variant.id)
            ).map { target ->
                TiduanExerciseRecordTargetInput(target.checkinTaskId, target.teamId)
            }
        // Arguments are positional, so their order must match the input's constructor. A note that
        // is blank after trimming is sent as null. The unit code is the selected one if given;
        // otherwise "count" when the source is ai_recognition or a result value was submitted,
        // else null. For example, a manual video with result 12.0 and no code gets "count". Empty
        // JSON objects stand in when there is no video.
        checkInRepository.createExerciseRecord(
            TiduanCreateExerciseRecordInput(
                coverFileId,
                photoFileIds,
                matchScore?.scoreAgainst,
                matchScore?.scoreFor,
                note.trim().takeIf { it.isNotEmpty() },
                project.id,
                variant.id,
                videoUpload?.rawVideoLocalRef,
                videoUpload?.let { upload ->
                    upload.rawVideoMetadataForCreate(variant, submittedResultValue, selectedVariantUnitCode)
                        ?.withSelectedVariantUnitCode(
                            selectedVariantUnitCode
                                ?: if (upload.recordSource == TiduanExerciseRecordSource.ai_recognition ||
                                    submittedResultValue != null
                                ) {
                                    "count"
                                } else {
                                    null
                                },
                        )
                } ?: buildJsonObject {},
                videoUpload?.recognitionMetadataForCreate(submittedResultValue) ?: buildJsonObject {},
                submittedResultValue,
                videoUpload?.recordSource ?: TiduanExerciseRecordSource.manual,
                targets,
                videoFileId,
            ),
        )
    }.onSuccess { record ->
        mutableUiState.update {
            /**
             * Clears the submitting flag, the progress and any earlier error together, so the UI
             * leaves its submitting state in one update.
             */
            it.copy(
                isSubmittingRecord = false,
                personalRecords = it.personalRecords.withCreatedRecord(record),
                recordSubmissionProgress = null,
                recordingErrorMessage = null,
            )
        }
        // Resolves the new record's file ids so its media can be shown.
        resolvePersonalRecordFiles(recordDetailFileIds(record))
        refreshHome()
        // Stats reload only if they have loaded at least once before.
        if (mutableUiState.value.personalStats.hasLoaded) {
            loadPersonalStats(true)
        }
        // The callback runs last, after the state update and the reloads have been started.
        onSubmitted(record)
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // Cancellation was already rethrown above, so it leaves this state untouched. Any other
        // error resets the flags and shows a user-facing message.
        mutableUiState.update {
            it.copy(
                isSubmittingRecord = false,
                recordSubmissionProgress = null,
                recordingErrorMessage = error.userFacingMessage(),
            )
        }
    }
}
