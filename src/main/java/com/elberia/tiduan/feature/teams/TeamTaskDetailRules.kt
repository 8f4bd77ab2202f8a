/*
 * Decides whether the current user may submit a result for a team check-in task, and which extra
 * input the form needs. submitAvailability runs its checks in a fixed order (loaded, active,
 * participant, not completed, no media required), and the first check that fails gives the
 * disabled reason. The other two helpers read the project's resultUnitCode.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskParticipantView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.feature.profile.ProfileRecordEditMatchScoreInput

/**
 * A null task, null project unit code or blank code all give false.
 */
internal fun teamTaskRequiresResultValue(task: TiduanCheckInTaskView?): Boolean =
    !task?.project?.resultUnitCode.isNullOrBlank()

/**
 * Only the "win_draw_loss" unit gets a score input; any other unit code returns null.
 */
internal fun TiduanCheckInTaskView.winDrawLossMatchScoreInput(
    draft: TeamTaskNoMediaSubmitDraft,
): ProfileRecordEditMatchScoreInput? =
    if (project.resultUnitCode == "win_draw_loss") {
        ProfileRecordEditMatchScoreInput(
            draft.matchScoreAgainstText,
            draft.matchScoreForText,
        )
    } else {
        null
    }

internal fun submitAvailability(
    task: TiduanCheckInTaskView?,
    currentUserId: String?,
): TeamTaskSubmitAvailability {
    if (task == null) {
        return TeamTaskSubmitAvailability(
            canSubmit = false,
            reason = TeamTaskSubmitDisabledReason.loading,
        )
    }
    // Only active tasks accept submissions; any other status reports ended.
    if (task.status != TiduanCheckInTaskStatus.active) {
        return TeamTaskSubmitAvailability(
            canSubmit = false,
            reason = TeamTaskSubmitDisabledReason.ended,
        )
    }

    // A null or blank user id, or an id with no matching participant, reports notParticipant.
    val participant = currentUserParticipant(task, currentUserId)
        ?: return TeamTaskSubmitAvailability(
            canSubmit = false,
            reason = TeamTaskSubmitDisabledReason.notParticipant,
        )

    if (participant.completedAt != null) {
        return TeamTaskSubmitAvailability(
            canSubmit = false,
            reason = TeamTaskSubmitDisabledReason.completed,
        )
    }

    // An active, unfinished participant is still refused when the task requires media evidence.
    if (task.requiresMediaEvidence) {
        return TeamTaskSubmitAvailability(
            canSubmit = false,
            reason = TeamTaskSubmitDisabledReason.mediaRequired,
        )
    }

    return TeamTaskSubmitAvailability(canSubmit = true, reason = null)
}

private fun currentUserParticipant(
    task: TiduanCheckInTaskView,
    currentUserId: String?,
): TiduanCheckInTaskParticipantView? {
    // Trimming lets " u1 " match participant id "u1"; null or blank input returns null before the
    // scan.
    val normalizedUserId = currentUserId?.trim().orEmpty()
    if (normalizedUserId.isEmpty()) {
        return null
    }
    return task.participants.firstOrNull { participant -> participant.user.id == normalizedUserId }
}
