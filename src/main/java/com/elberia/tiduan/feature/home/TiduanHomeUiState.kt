/*
 * Immutable home-screen state: loading flags, per-area error messages, the activity summary,
 * project list and editor, record-submission progress and resolved files keyed by id. Every
 * property has a default, so a no-argument instance is the empty starting state. Two derived
 * getters chain together: the selected date picks a record from the summary, and that record's
 * cover id is looked up in the resolved-file map.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSensitivity
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectListView

data class TiduanHomeUiState(
    val activityErrorMessage: String? = null,
    val activitySummary: TiduanHomeActivitySummary = TiduanHomeActivitySummary.empty(),
    val homeErrorMessage: String? = null,
    val isLoadingActivity: Boolean = false,
    val isLoadingHome: Boolean = false,
    val isSubmittingRecord: Boolean = false,
    val jumpRopeRecognitionSensitivity: TiduanJumpRopeRecognitionSensitivity =
        TiduanJumpRopeRecognitionSensitivity.default,
    val pendingCheckInCounts: TiduanHomePendingCheckInCounts = TiduanHomePendingCheckInCounts(),
    val personalRecords: TiduanHomePersonalRecordsState = TiduanHomePersonalRecordsState(),
    val personalStats: TiduanHomePersonalStatsState = TiduanHomePersonalStatsState(),
    val projectList: TiduanUserExerciseProjectListView =
        TiduanUserExerciseProjectListView(emptyList(), emptyList()),
    val projectEditor: TiduanUserProjectEditorState = TiduanUserProjectEditorState(),
    val projectListErrorMessage: String? = null,
    val projectMutationProjectId: String? = null,
    val projects: List<TiduanExerciseProjectView> = emptyList(),
    val recordSubmissionProgress: TiduanRecordSubmissionProgress? = null,
    val resolvedFilesById: Map<String, BatchResolvedFileView> = emptyMap(),
    val recordingErrorMessage: String? = null,
    val resolvingFileIds: Set<String> = emptySet(),
    val selectedActivityDateString: String? = null,
) {
    /**
     * Null when no date is selected; otherwise whatever activitySummary.latestRecord returns for
     * that date string, recomputed on every read.
     */
    val selectedActivityRecord: TiduanExerciseRecordView?
        get() = selectedActivityDateString?.let(activitySummary::latestRecord)

    /**
     * Null unless a record is selected, it carries a cover file id, and that id already has an
     * entry in resolvedFilesById; an unresolved id gives null.
     */
    val selectedActivityCover: BatchResolvedFileView?
        get() = selectedActivityRecord?.coverFileId?.let(resolvedFilesById::get)
}
