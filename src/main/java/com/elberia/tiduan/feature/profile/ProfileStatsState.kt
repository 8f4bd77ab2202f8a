/*
 * Immutable state for a profile statistics screen: paged exercise records, projects, the current
 * selection, per-action loading flags and error messages. All fields are vals, so every change
 * produces a new instance through copy. The derived getters recompute presentations from the
 * stored lists on each access. Wherever statisticsRecords is non-empty it takes precedence over
 * the paged records. The edit check-in candidate fields remember the record id they were loaded
 * for, and their getters expose them only while that id still equals selectedRecordId.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordTargetView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

data class ProfileStatsState(
    val bestRecordErrorMessage: String? = null,
    val bestRecordsByRecordId: Map<String, TiduanExerciseRecordView> = emptyMap(),
    val errorMessage: String? = null,
    val hasPersonalVip: Boolean = false,
    val isLoaded: Boolean = false,
    val isDeletingSelectedRecord: Boolean = false,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isLoadingRecordEditCheckinCandidates: Boolean = false,
    val isLoadingSelectedRecordTargetTeams: Boolean = false,
    val isResolvingSelectedRecordFiles: Boolean = false,
    val isUpdatingSelectedRecord: Boolean = false,
    val loadingBestRecordId: String? = null,
    val ownerUserId: String? = null,
    val page: Int = 1,
    val projects: List<TiduanExerciseProjectView> = emptyList(),
    val recordMediaErrorMessage: String? = null,
    val recordEditCheckinCandidateErrorMessage: String? = null,
    val recordEditCheckinCandidateDefaultSelectedIds: Set<String> = emptySet(),
    val recordEditCheckinCandidateTeamsById: Map<String, TeamView> = emptyMap(),
    val recordEditCheckinCandidateTargets: List<TiduanExerciseRecordTargetView> = emptyList(),
    val recordEditCheckinCandidatesRecordId: String? = null,
    val recordMutationErrorMessage: String? = null,
    val records: List<TiduanExerciseRecordView> = emptyList(),
    val resolvedFilesById: Map<String, BatchResolvedFileView> = emptyMap(),
    val selectedPeriod: ProfileStatsPeriod = ProfileStatsPeriod.Day,
    val selectedProjectId: String? = null,
    val selectedRecordId: String? = null,
    val selectedRecordTargetTeamsById: Map<String, TeamView> = emptyMap(),
    val selectedSegment: ProfileStatsSegment = ProfileStatsSegment.Statistics,
    val selectedVariantId: String? = null,
    val statisticsRecords: List<TiduanExerciseRecordView> = emptyList(),
    val totalRecords: Int = 0,
    val totalPages: Int = 0,
) {
    // Needs a completed load and a known page count. For example, page 2 of 3 gives true, page 3
    // of 3 gives false, and totalPages 0 always gives false.
    val canLoadMore: Boolean
        get() = isLoaded && totalPages > 0 && page < totalPages

    // Falls back to the paged records only when statisticsRecords is empty, so cards can still be
    // built before the statistics list arrives.
    val projectCards: List<ProfileStatsProjectCardPresentation>
        get() = profileStatsProjectCards(projects, statisticsRecords.ifEmpty { records })

    val latestRecords: List<TiduanExerciseRecordView>
        get() = records

    val selectedProject: TiduanExerciseProjectView?
        get() = projects.firstOrNull { it.id == selectedProjectId }

    val selectedProjectRecords: List<TiduanExerciseRecordView>
        get() {
            val projectId = selectedProjectId ?: return emptyList()
            // Uses the same fallback as projectCards, then keeps only the records whose project id
            // matches the selection.
            return statisticsRecords.ifEmpty { records }.filter { it.project.id == projectId }
        }

    // Searches the paged list before statisticsRecords, so a selection that lies outside the
    // loaded pages can still resolve.
    val selectedRecord: TiduanExerciseRecordView?
        get() = records.firstOrNull { it.id == selectedRecordId }
            ?: statisticsRecords.firstOrNull { it.id == selectedRecordId }

    val selectedRecordBestRecord: TiduanExerciseRecordView?
        get() = selectedRecordId?.let { bestRecordsByRecordId[it] }

    val selectedRecordEditCheckinCandidateTargets: List<TiduanExerciseRecordTargetView>?
        get() = if (recordEditCheckinCandidatesRecordId == selectedRecordId) {
            recordEditCheckinCandidateTargets
        } else {
            null
        }

    val selectedRecordEditCheckinCandidateDefaultSelectedIds: Set<String>
        get() = if (recordEditCheckinCandidatesRecordId == selectedRecordId) {
            recordEditCheckinCandidateDefaultSelectedIds
        } else {
            emptySet()
        }

    val selectedRecordEditCheckinCandidateTeamsById: Map<String, TeamView>
        get() = if (recordEditCheckinCandidatesRecordId == selectedRecordId) {
            recordEditCheckinCandidateTeamsById
        } else {
            emptyMap()
        }

    val selectedProjectDetail: ProfileStatsDetailPresentation?
        get() {
            // Returns null when selectedProjectId has no match in projects, even if matching
            // records exist.
            val project = selectedProject ?: return null
            val projectRecords = selectedProjectRecords
            return profileStatsDetailPresentation(
                project = project,
                records = projectRecords,
                selectedVariantId = selectedVariantId,
                period = selectedPeriod,
                hasPersonalVip = hasPersonalVip,
            )
        }
}
