package com.elberia.tiduan.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.feature.profile.ProfileRecordEditMatchScoreInput
import com.elberia.tiduan.feature.profile.profileRecordEditParseMatchScoreInput
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TiduanHomeViewModel(
    private val sessionStore: TiduanSessionStore,
    private val tiduanRepository: TiduanRepository,
    private val recordMediaReporter: TiduanRecordMediaReporter,
    private val publicExerciseRecordAccess: TiduanExerciseRecordAccess,
    private val publicMatchScoreAccess: TiduanMatchScoreAccess,
    private val liveClubAccess: TiduanLiveClubAccess,
    private val syncedProjectTemplateSource: TiduanHomeProjectTemplateSourcePort,
) : ViewModel() {
    /**
     * Recording stays in preparation while the template reader reports Missing.
     */
    private val mutableUiState = MutableStateFlow(
        TiduanHomeUiState(
            isPreparingRecording = syncedProjectTemplateSource.readerState.value is HomeProjectTemplateReaderState.Missing,
            accountVisibility = sessionStore.readCachedAccountVisibility(),
        )
    )
    fun submitPersonalManualRecord(
        project: TiduanExerciseProjectView,
        variantId: String,
        resultText: String,
        note: String,
        matchScoreInput: ProfileRecordEditMatchScoreInput?,
        photoUploads: List<TiduanRecordPhotoUpload>,
        videoUpload: TiduanRecordVideoUpload?,
        selectedTargets: List<TiduanHomePendingCheckInTaskTarget>?,
        onSubmitted: (TiduanExerciseRecordView) -> Unit,
    ) {
        // Blank or whitespace-only text counts as no result, not as a parse error.
        val parsedResult = resultText.trim().takeIf { it.isNotEmpty() }
        val parsedResultMillis = parsedResult?.toDoubleOrNull()
        // A value recognized from the video takes precedence over the typed result.
        val effectiveResultMillis = videoUpload?.recognizedResultValue ?: parsedResultMillis
        // Typed text that is not a number is rejected even when the video supplies a recognized
        // value, so a stray entry blocks submission.
        if (parsedResult != null && parsedResultMillis == null) {
            mutableUiState.update { it.copy(errorMessage = "成绩必须是数字。") }
            return
        }
        // If the requested variant is missing or inactive, the first active variant is used
        // instead.
        val selectedVariant = project.variants.firstOrNull { it.id == variantId && it.isActive }
            ?: project.variants.firstOrNull { it.isActive }
        if (selectedVariant == null) {
            mutableUiState.update { it.copy(errorMessage = "当前项目没有可用规格。") }
            return
        }
        // A unit on the variant overrides the project's result unit.
        val recordUnitCode = selectedVariant.unitCode ?: project.resultUnitCode
        if (tiduanProjectRequiresScore(project) && effectiveResultMillis == null) {
            mutableUiState.update { it.copy(errorMessage = "请填写成绩。") }
            return
        }
        // A score must be present exactly when the project requires one, whether it was typed or
        // recognized.
        if (!tiduanProjectRequiresScore(project) && effectiveResultMillis != null) {
            mutableUiState.update { it.copy(errorMessage = "当前项目不能填写成绩。") }
            return
        }
        // This checks the effective value, so a negative value recognized from the video is also
        // rejected unless the project allows negatives.
        if (effectiveResultMillis != null && effectiveResultMillis < 0 && !project.allowNegativeResultValue) {
            mutableUiState.update { it.copy(errorMessage = "当前项目不允许负分值。") }
            return
        }
        // A null input means no match score, while a non-null input that fails to parse stops
        // submission.
        val parsedMatchScoreInput = if (matchScoreInput == null) {
            null
        } else {
            profileRecordEditParseMatchScoreInput(matchScoreInput)
                ?: run {
                    mutableUiState.update { it.copy(errorMessage = "请选择完整比分。") }
                    return
                }
        }
        // The state is marked as submitting and the old error cleared before the coroutine starts,
        // so progress shows at once.
        mutableUiState.update {
            it.copy(
                isSubmitting = true,
                errorMessage = null,
                submissionProgress = TiduanRecordSubmissionProgress.initial(
                    hasPhoto = photoUploads.isNotEmpty(),
                    hasVideo = videoUpload != null,
                ),
            )
        }
        viewModelScope.launch {
            val hasLocalMedia = photoUploads.isNotEmpty() || videoUpload != null
            val submitted = submitPersonalManualRecordSubmission(
                photoUploads = photoUploads,
                videoUpload = videoUpload,
                viewModel = this@TiduanHomeViewModel,
                selectedTargets = selectedTargets,
                project = project,
                selectedVariant = selectedVariant,
                parsedMatchScoreInput = parsedMatchScoreInput,
                note = note,
                effectiveResultMillis = effectiveResultMillis,
                recordUnitCode = recordUnitCode,
                onSubmitted = onSubmitted,
            )
            // Media side effects are published only after the record is accepted.
            if (submitted) publishTiduanRecordSideEffectsOnce(
                hasLocalMedia = hasLocalMedia,
                publishAttempts = {
                    recordMediaReporter.publishAttemptsOnce(this@TiduanHomeViewModel)
                },
            )
        }
    }

    fun clearRecordingError() {
        mutableUiState.update { it.copy(errorMessage = null) }
    }
    fun clearProjectListError() {
        mutableUiState.update { it.copy(projectListErrorMessage = null) }
    }
}
