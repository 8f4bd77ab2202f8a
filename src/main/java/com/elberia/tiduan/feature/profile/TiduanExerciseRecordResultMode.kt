/*
 * Describes the two ways an exercise record result screen can be driven: creating a new record
 * from local draft values, or editing an existing record from profile state. Each variant bundles
 * the values to display with the callbacks that report user actions, so a caller hands over data
 * and event handlers together in one value.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.feature.home.TiduanHomePendingCheckInTaskTarget
import com.elberia.tiduan.feature.home.TiduanLocalPhotoDraft
import com.elberia.tiduan.feature.home.TiduanLocalVideoDraft
import com.elberia.tiduan.feature.home.TiduanRecordSubmissionProgress
import com.elberia.tiduan.feature.home.TiduanVideoUploadDurationOption

/**
 * Because the interface is sealed, a when expression over it only has to cover Create and Edit,
 * and adding a variant makes such exhaustive checks fail to compile.
 */
internal sealed interface TiduanExerciseRecordResultMode {
    /**
     * Every field is a val, so edits such as typed note text leave through the callbacks. The
     * displayed values change only when the caller passes a new instance.
     */
    data class Create(
        val activeSubmissionProgress: TiduanRecordSubmissionProgress?,
        val canSubmit: Boolean,
        val checkinTargets: List<TiduanHomePendingCheckInTaskTarget>,
        val coverFrameTimeMs: Long,
        val isSubmitting: Boolean,
        val note: String,
        val onAbandon: () -> Unit,
        val onAddPhotos: () -> Unit,
        val onCoverFrameTimeChange: (Long) -> Unit,
        val onNoteChange: (String) -> Unit,
        val onRemovePhoto: (TiduanLocalPhotoDraft) -> Unit,
        val onResultTextChange: (String) -> Unit,
        val onSelectVideoUploadOption: (TiduanVideoUploadDurationOption) -> Unit,
        val onSubmit: (TiduanExerciseRecordCreateResultSubmission) -> Unit,
        val onToggleTarget: (TiduanHomePendingCheckInTaskTarget) -> Unit,
        val photos: List<TiduanLocalPhotoDraft>,
        val project: TiduanExerciseProjectView,
        val resultText: String,
        val selectedTargetIds: Set<String>,
        val selectedVariant: TiduanExerciseProjectVariantView?,
        val selectedVariantId: String,
        val selectedVideoUploadOption: TiduanVideoUploadDurationOption?,
        val video: TiduanLocalVideoDraft?,
        val videoDurationMs: Long,
        val videoUploadOptions: List<TiduanVideoUploadDurationOption>
    ) : TiduanExerciseRecordResultMode

    /**
     * Unlike Create, Edit takes its displayed data from the shared ProfileUiState rather than from
     * separate fields. onSave receives two strings, the selected target ids, a match score input
     * and a nullable video update.
     */
    data class Edit(
        val uiState: ProfileUiState,
        val onBack: () -> Unit,
        val onDeleteRecord: () -> Unit,
        val onLoadCheckinCandidates: (Boolean) -> Unit,
        val onSave: (String, String, Set<String>, ProfileRecordEditMatchScoreInput, ProfileRecordEditVideoUpdateInput?) -> Unit
    ) : TiduanExerciseRecordResultMode
}
