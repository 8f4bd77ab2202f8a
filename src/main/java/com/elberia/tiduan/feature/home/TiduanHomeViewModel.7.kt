/*
 * Home-screen view model that keeps its screen state in a MutableStateFlow and submits manually
 * entered personal exercise records on viewModelScope. A submission first checks whether photos or
 * a video are attached, then hands the work to a submission helper. Media side effects are
 * published only if that helper reports success.
 */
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

/**
 * Collaborators are supplied by the caller; the shown code reads sessionStore, recordMediaReporter
 * and syncedProjectTemplateSource.
 */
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
     * isPreparingRecording is a one-time read of the template reader's current value, so it starts
     * true only if the reader is Missing at construction. Later reader changes are not observed
     * here.
     */
    private val mutableUiState = MutableStateFlow(
        TiduanHomeUiState(
            isPreparingRecording = syncedProjectTemplateSource.readerState.value is HomeProjectTemplateReaderState.Missing,
            accountVisibility = sessionStore.readCachedAccountVisibility(),
        )
    )
    // What is left of this piece: the constructor above and the media side effects below fit no
    // member of TiduanHomeViewModel (TiduanHomeViewModel.kt), where the rest of
    // submitPersonalManualRecord, clearRecordingError and clearProjectListError now stand.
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
        // The caller returns at once, and the record reaches it only through onSubmitted. Clearing
        // the view model cancels this coroutine.
        viewModelScope.launch {
            // Taken from the caller's arguments before submitting. For example, one photo and a
            // null video gives true, while an empty list and a null video gives false.
            val hasLocalMedia = photoUploads.isNotEmpty() || videoUpload != null
            // A false result means the record was not submitted, so no side effects follow.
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
            // The lambda passes this view model to the reporter, and it runs only after a
            // successful submission.
            if (submitted) publishTiduanRecordSideEffectsOnce(
                hasLocalMedia = hasLocalMedia,
                publishAttempts = {
                    recordMediaReporter.publishAttemptsOnce(this@TiduanHomeViewModel)
                },
            )
        }
    }

}
