/*
 * Builds the text of one team task history row from a check-in task view, taking every label from
 * TeamTaskHistoryRowStrings. The private helpers each pick one label. The caller passes today as a
 * yyyy-MM-dd string, which currentShanghaiHistoryRowDateString can supply.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskSource
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A blank title gives a null remark, and the completion text is built only when
 * showsCurrentUserCompletion is true.
 */
internal fun TiduanCheckInTaskView.taskHistoryRowPresentation(
    currentUserId: String,
    today: String,
    showsCurrentUserCompletion: Boolean,
    strings: TeamTaskHistoryRowStrings = TeamTaskHistoryRowStrings(),
): TeamTaskHistoryRowPresentation = TeamTaskHistoryRowPresentation(
    projectTitle = "${project.name} · ${projectVariant.name}",
    statusText = statusHistoryRowText(today, strings),
    remarkText = title.trim().takeIf { it.isNotEmpty() },
    dateRangeText = "$startDate 至 $endDate",
    sourceText = sourceHistoryRowText(strings),
    currentUserCompletionText = if (showsCurrentUserCompletion) {
        currentUserCompletionHistoryRowText(currentUserId, strings)
    } else {
        null
    },
)

/**
 * Zero-padded yyyy-MM-dd in the Asia/Shanghai zone, so plain string comparison with start dates
 * follows calendar order.
 */
internal fun currentShanghaiHistoryRowDateString(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }.format(Date())

private fun TiduanCheckInTaskView.statusHistoryRowText(
    today: String,
    strings: TeamTaskHistoryRowStrings,
): String = when {
    // Text comparison is correct only if startDate is also yyyy-MM-dd; an active task not yet
    // started shows the pending-start label.
    status == TiduanCheckInTaskStatus.active && startDate > today -> strings.pendingStartStatus
    status == TiduanCheckInTaskStatus.active -> strings.activeStatus
    status == TiduanCheckInTaskStatus.ended -> strings.endedStatus
    else -> status.name
}

private fun TiduanCheckInTaskView.sourceHistoryRowText(strings: TeamTaskHistoryRowStrings): String =
    when (source) {
    TiduanCheckInTaskSource.plan -> strings.planSource
    // Manual and unknown sources both show the creator prefix followed by the creator's name.
    TiduanCheckInTaskSource.manual -> "${strings.creatorPrefix}${creator.name}"
    TiduanCheckInTaskSource.unknown -> "${strings.creatorPrefix}${creator.name}"
}

private fun TiduanCheckInTaskView.currentUserCompletionHistoryRowText(
    currentUserId: String,
    strings: TeamTaskHistoryRowStrings,
): String {
    // The first participant whose id equals the trimmed currentUserId decides; no match means not
    // participating.
    val myParticipation = participants.firstOrNull { it.user.id == currentUserId.trim() }
    return when {
        myParticipation == null -> strings.currentUserNotParticipating
        myParticipation.completedAt == null -> strings.currentUserPending
        else -> strings.currentUserCompleted
    }
}
