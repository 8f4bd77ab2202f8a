/*
 * Turns a check-in task into its detached-detail presentation: a combined project title, rows only
 * for participants with a completedAt, and one row per record, each list keeping the task's order.
 * Names for both row kinds are resolved through the team's current members first, and record
 * summaries fall back to overridable default text.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.currentMemberFor
import com.elberia.tiduan.core.team.teamDisplayName
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskRecordSummaryView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanCheckInUserView

internal fun TeamView.taskDetachedDetailPresentation(
    task: TiduanCheckInTaskView,
    strings: TeamTaskDetachedDetailPresentationStrings = TeamTaskDetachedDetailPresentationStrings(),
): TeamTaskDetachedDetailPresentation {
    return TeamTaskDetachedDetailPresentation(
        projectTitle = "${task.project.name} · ${task.projectVariant.name}",
        completedParticipants = task.participants
            .filter { it.completedAt != null }
            .map { participant ->
                TeamTaskDetachedDetailParticipantRowPresentation(
                    participantId = participant.id,
                    userId = participant.user.id,
                    displayName = detachedDetailDisplayName(participant.user),
                )
            },
        recordRows = task.records.map { record ->
            TeamTaskDetachedDetailRecordRowPresentation(
                recordId = record.id,
                userId = record.user.id,
                displayName = detachedDetailDisplayName(record.user),
                summaryText = record.detachedDetailSummaryText(strings),
                recordedAt = record.recordedAt,
            )
        },
    )
}

/**
 * Prefers the current team member's display name; otherwise the trimmed user name is used, and the
 * user id when that trimmed name is empty.
 */
private fun TeamView.detachedDetailDisplayName(user: TiduanCheckInUserView): String {
    return currentMemberFor(user.id)?.teamDisplayName
        ?: user.name.trim().ifEmpty { user.id }
}

private fun TiduanCheckInTaskRecordSummaryView.detachedDetailSummaryText(
    strings: TeamTaskDetachedDetailPresentationStrings,
): String {
    // A non-blank value is joined to a non-blank unit by one space, so "12.5" and "km" give "12.5
    // km"; a null or blank unit leaves the value alone, and a null or blank value yields
    // submittedRecordText.
    return resultValueDisplay
        ?.takeIf { it.isNotBlank() }
        ?.let { value ->
            resultDisplayUnitCode
                ?.takeIf { it.isNotBlank() }
                ?.let { unit -> "$value $unit" }
                ?: value
        }
        ?: strings.submittedRecordText
}
