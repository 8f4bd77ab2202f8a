/*
 * Turns a check-in task into its participant detail view. Each user's best record is picked first.
 * Participants holding one become sorted rows, and the rest are only counted as pending.
 * compareTaskDetailRecords is the one ordering used both to choose best records and to sort rows,
 * so changing it moves both.
 */
@file:JvmName("TeamTaskDetailParticipantPresentationKt")

package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.currentMemberFor
import com.elberia.tiduan.core.team.teamDisplayName
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskRecordSummaryView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanCompareDirection

fun TeamView.taskDetailParticipantPresentation(
    task: TiduanCheckInTaskView,
    currentUserId: String,
    compareDirectionHint: TiduanCompareDirection? = null,
): TeamTaskDetailParticipantPresentation {
    // Trimmed once so the isCurrentUser flag and the sort compare against the same id.
    val normalizedCurrentUserId = currentUserId.trim()
    val bestRecordByUserId = teamTaskDetailBestRecordsByUserId(task.records, compareDirectionHint)
    val completedRows = task.participants
        .mapNotNull { participant ->
            val record = bestRecordByUserId[participant.user.id] ?: return@mapNotNull null
            TeamTaskDetailParticipantRowPresentation(
                participantId = participant.id,
                userId = participant.user.id,
                displayName = currentMemberFor(participant.user.id)
                    ?.teamDisplayName
                    ?: participant.user.name.trim().ifBlank { participant.user.id },
                record = record,
                isCurrentUser = participant.user.id == normalizedCurrentUserId,
            )
        }
        .sortedWith { left, right ->
            compareTaskDetailParticipantRows(left, right, normalizedCurrentUserId, compareDirectionHint)
        }
    return TeamTaskDetailParticipantPresentation(
        completedRows = completedRows,
        pendingParticipantCount = task.participants.count { participant ->
            bestRecordByUserId[participant.user.id] == null
        },
    )
}

/**
 * Replaces a user's entry only when a later record compares strictly lower, so on a tie the
 * earlier record stays.
 */
fun teamTaskDetailBestRecordsByUserId(
    records: List<TiduanCheckInTaskRecordSummaryView>,
    compareDirectionHint: TiduanCompareDirection? = null,
): Map<String, TiduanCheckInTaskRecordSummaryView> =
    buildMap {
        records.forEach { record ->
            val current = get(record.user.id)
            if (current == null || compareTaskDetailRecords(record, current, compareDirectionHint) < 0) {
                put(record.user.id, record)
            }
        }
    }

fun compareTaskDetailRecords(
    left: TiduanCheckInTaskRecordSummaryView,
    right: TiduanCheckInTaskRecordSummaryView,
    compareDirectionHint: TiduanCompareDirection? = null,
): Int {
    val leftResult = left.resultValueDisplay?.trim()?.toDoubleOrNull()
    val rightResult = right.resultValueDisplay?.trim()?.toDoubleOrNull()
    // Direction decides only when both results parse and differ: lower_better puts 12.5 before 14,
    // higher_better puts 14 first, and unknown returns 0 so they tie.
    if (compareDirectionHint != null && leftResult != null && rightResult != null && leftResult != rightResult) {
        return when (compareDirectionHint) {
            TiduanCompareDirection.lower_better -> leftResult.compareTo(rightResult)
            TiduanCompareDirection.higher_better -> rightResult.compareTo(leftResult)
            TiduanCompareDirection.unknown -> 0
        }
    }
    // Numeric results come before non-numeric ones; then newest record first.
    if (leftResult != null && rightResult == null) return -1
    if (leftResult == null && rightResult != null) return 1
    // Equal or undirected numbers also reach this point, and user id then record id keep the order
    // total.
    return right.recordedAt.compareTo(left.recordedAt)
        .takeIf { it != 0 }
        ?: left.user.id.compareTo(right.user.id).takeIf { it != 0 }
        ?: left.id.compareTo(right.id)
}

private fun compareTaskDetailParticipantRows(
    left: TeamTaskDetailParticipantRowPresentation,
    right: TeamTaskDetailParticipantRowPresentation,
    currentUserId: String,
    compareDirectionHint: TiduanCompareDirection?,
): Int {
    // A blank id turns off current-user pinning.
    if (currentUserId.isNotBlank()) {
        val leftIsCurrentUser = left.userId == currentUserId
        val rightIsCurrentUser = right.userId == currentUserId
        if (leftIsCurrentUser != rightIsCurrentUser) return if (leftIsCurrentUser) -1 else 1
    }
    return compareTaskDetailRecords(left.record, right.record, compareDirectionHint)
        .takeIf { it != 0 }
        ?: left.userId.compareTo(right.userId).takeIf { it != 0 }
        ?: left.participantId.compareTo(right.participantId)
}
