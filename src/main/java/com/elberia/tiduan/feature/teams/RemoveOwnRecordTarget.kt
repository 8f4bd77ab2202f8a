package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordTargetInput
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanTeamExerciseRecordScope
import com.elberia.tiduan.core.tiduan.TiduanUpdateExerciseRecordInput
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun TeamCheckInDetailViewModel.removeOwnRecordTarget(
    record: TiduanExerciseRecordView,
    teamId: String,
    scope: TiduanTeamExerciseRecordScope,
    checkinTaskId: String?,
) {
    try {
        val targets = record.targets
            .filterNot {
                // Drops just this tab's link to this team: a task-less target on the free tab, or
                // the given task's target on the task tab. Targets for other teams and tasks stay.
                it.team.id == teamId &&
                    if (scope == TiduanTeamExerciseRecordScope.free) it.checkinTaskId == null else it.checkinTaskId == checkinTaskId
            }
            .map { TiduanExerciseRecordTargetInput(checkinTaskId = it.checkinTaskId, teamId = it.team.id) }
        // Every other field is sent back as read, so only the targets change. A result display
        // that isn't a plain number goes back as the base value.
        checkInRepository.updateExerciseRecord(
            TiduanUpdateExerciseRecordInput(
                recordId = record.id,
                videoFileId = record.videoFileId,
                rawVideoMetadata = record.rawVideoMetadata,
                resultValue = record.resultValueDisplay?.toDoubleOrNull() ?: record.resultValueBase?.toDoubleOrNull(),
                note = record.note,
                matchScoreFor = record.matchScoreFor,
                matchScoreAgainst = record.matchScoreAgainst,
                targets = targets,
            )
        )
        refresh()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Other failures are swallowed; both paths refresh so the list matches server state.
        refresh()
    }
}
