/*
 * Turns team check-in task and exercise record views into display text, string resource ids and
 * orderings for the team screens. The record helpers take trimmed, non-empty values and fall back
 * step by step: member display name to record name, and display result to base result to a
 * placeholder. The status and submit helpers read the same three facts, which are whether the user
 * has a record, whether their participant entry has completedAt, and the task status, but they
 * check them in different orders. Timestamps are parsed from ISO strings as UTC and printed in
 * Asia/Shanghai time through the two shared output formatters. The latest-record map feeds the
 * participant ordering.
 */
package com.elberia.tiduan.feature.teams

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.elberia.tiduan.R
import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.currentMemberFor
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskParticipantView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordSource
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordTargetView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Output is always in Asia/Shanghai time, which is UTC+8, so an instant parsed as 00:30 UTC prints
 * with time 08:30.
 */
internal val outputTimestampFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).apply {
    timeZone = TimeZone.getTimeZone("Asia/Shanghai")
}

internal val outputTimeFormatter = SimpleDateFormat("HH:mm", Locale.CHINA).apply {
    timeZone = TimeZone.getTimeZone("Asia/Shanghai")
}

internal fun TeamView.recordDisplayName(record: TiduanExerciseRecordView): String =
    recordDisplayName(record.user.id, record.user.name)

internal fun TeamView.recordDisplayName(userId: String, fallbackName: String): String {
    // The member's displayName wins only when it is non-blank after trimming. A missing member or
    // a blank name falls back to the name passed in, which for records is the record's own user
    // name.
    return currentMemberFor(userId)?.displayName?.trim()?.takeIf { it.isNotEmpty() } ?: fallbackName
}

internal fun TiduanExerciseRecordView.coverUrl(
    resolvedCovers: Map<String, BatchResolvedFileView>,
): String? {
    // A blank cover id returns null without a map lookup. A resolved file whose url is blank also
    // gives null.
    val fileId = coverFileId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return resolvedCovers[fileId]?.url?.trim()?.takeIf { it.isNotEmpty() }
}

internal fun recordResultText(record: TiduanExerciseRecordView): String {
    val displayValue = record.resultValueDisplay?.trim()?.takeIf { it.isNotEmpty() }
    val displayUnit = record.resultDisplayUnitCode?.trim()?.takeIf { it.isNotEmpty() }
    // A display value wins even without a unit. A display unit with no display value is ignored,
    // and the code falls through to the base fields.
    if (displayValue != null) return if (displayUnit != null) "$displayValue $displayUnit" else displayValue

    val baseValue = record.resultValueBase?.trim()?.takeIf { it.isNotEmpty() }
    val baseUnit = record.resultBaseUnitCode?.trim()?.takeIf { it.isNotEmpty() }
    // For example, base "12.5" with unit "km" gives "12.5 km", and base "12.5" with no unit gives
    // "12.5". No base value gives the fixed placeholder text.
    return when {
        baseValue != null && baseUnit != null -> "$baseValue $baseUnit"
        baseValue != null -> baseValue
        else -> "未填写成绩"
    }
}

internal fun recordBaseResultText(record: TiduanExerciseRecordView): String {
    // Unlike recordResultText, this ignores the display fields and returns its own placeholder
    // when the base value is missing.
    val baseValue = record.resultValueBase?.trim()?.takeIf { it.isNotEmpty() } ?: return "未提供"
    val baseUnit = record.resultBaseUnitCode?.trim()?.takeIf { it.isNotEmpty() }
    return if (baseUnit != null) "$baseValue $baseUnit" else baseValue
}

@Composable
internal fun participantTaskStatusText(
    task: TiduanCheckInTaskView,
    participant: TiduanCheckInTaskParticipantView,
    record: TiduanExerciseRecordView?,
    currentUserId: String,
): String = when {
    // Order matters here. A record or completedAt counts as completed even on an ended task. Only
    // unfinished participants of an ended task get the missing text, and a pending participant
    // gets different text when they are the current user.
    record != null -> stringResource(R.string.team_check_in_detail_task_status_completed)
    participant.completedAt != null -> stringResource(R.string.team_check_in_detail_task_status_completed)
    task.status == TiduanCheckInTaskStatus.ended -> stringResource(R.string.team_check_in_detail_task_status_ended_missing)
    participant.user.id == currentUserId -> stringResource(R.string.team_check_in_detail_task_status_pending_self)
    else -> stringResource(R.string.team_check_in_detail_task_status_pending)
}

@Composable
internal fun TiduanCheckInTaskView.currentUserStatusLabel(currentUserId: String): String? {
    // A blank user id gives no label at all.
    val userId = currentUserId.trim()
    if (userId.isEmpty()) return null
    // A record counts as completed even if the user is absent from the participants list.
    if (records.any { it.user.id == userId }) {
        return stringResource(R.string.team_check_in_detail_task_status_completed)
    }

    // A user with no record who is not a participant gets null.
    val participant = participants.firstOrNull { it.user.id == userId } ?: return null
    return when {
        participant.completedAt != null -> stringResource(R.string.team_check_in_detail_task_status_completed)
        // Every non-active status falls to the ended label, not only ended.
        status == TiduanCheckInTaskStatus.active -> stringResource(R.string.team_check_in_detail_task_status_pending)
        else -> stringResource(R.string.team_check_in_detail_task_status_ended)
    }
}

/**
 * The checks run in a fixed order, and the first one that fails sets the reason. For example, a
 * user who completed an ended task gets ended, not completed. A null task means loading.
 */
internal fun TiduanCheckInTaskView?.submitAvailability(currentUserId: String): TeamTaskSubmitAvailability {
    val task = this ?: return TeamTaskSubmitAvailability(
        canSubmit = false,
        reason = TeamTaskSubmitDisabledReason.loading,
    )
    // Tasks whose status is not active stop here.
    if (task.status != TiduanCheckInTaskStatus.active) {
        return TeamTaskSubmitAvailability(
            canSubmit = false,
            reason = TeamTaskSubmitDisabledReason.ended,
        )
    }

    val userId = currentUserId.trim()
    if (userId.isEmpty()) {
        return TeamTaskSubmitAvailability(
            canSubmit = false,
            reason = TeamTaskSubmitDisabledReason.notParticipant,
        )
    }

    val participant = task.participants.firstOrNull { it.user.id == userId } ?: return TeamTaskSubmitAvailability(
        canSubmit = false,
        reason = TeamTaskSubmitDisabledReason.notParticipant,
    )
    if (participant.completedAt != null || task.records.any { it.user.id == userId }) {
        return TeamTaskSubmitAvailability(
            canSubmit = false,
            reason = TeamTaskSubmitDisabledReason.completed,
        )
    }

    // Tasks that require media evidence can never be submitted through this path, even for an
    // eligible participant.
    if (task.requiresMediaEvidence) {
        return TeamTaskSubmitAvailability(
            canSubmit = false,
            reason = TeamTaskSubmitDisabledReason.mediaRequired,
        )
    }

    return TeamTaskSubmitAvailability(canSubmit = true, reason = null)
}

@StringRes
internal fun TeamTaskSubmitAvailability.descriptionRes(): Int = when {
    canSubmit -> R.string.team_tasks_submit_ready
    reason == TeamTaskSubmitDisabledReason.ended -> R.string.team_tasks_submit_disabled_ended
    reason == TeamTaskSubmitDisabledReason.notParticipant -> R.string.team_tasks_submit_disabled_not_participant
    reason == TeamTaskSubmitDisabledReason.completed -> R.string.team_tasks_submit_disabled_completed
    reason == TeamTaskSubmitDisabledReason.mediaRequired -> R.string.team_tasks_submit_disabled_media_required
    else -> R.string.team_tasks_submit_disabled_loading
}

@StringRes
internal fun TiduanExerciseRecordSource.labelRes(): Int = when (this) {
    TiduanExerciseRecordSource.ai_recognition -> R.string.team_check_in_detail_record_source_ai
    TiduanExerciseRecordSource.manual -> R.string.team_check_in_detail_record_source_manual
    // Records with an unknown source share the manual label.
    TiduanExerciseRecordSource.unknown -> R.string.team_check_in_detail_record_source_manual
}

internal fun targetTitle(target: TiduanExerciseRecordTargetView): String {
    val task = target.checkinTask
    // The task title is used unless it is blank. Records with no task fall back to the team name.
    return if (task == null) target.team.name else task.title.ifBlank { target.team.name }
}

@Composable
internal fun targetSubtitle(target: TiduanExerciseRecordTargetView): String {
    val task = target.checkinTask
    // The start and end dates are inserted as stored, with no formatting.
    return if (task == null) {
        stringResource(R.string.team_check_in_detail_record_free_target_subtitle)
    } else {
        "${target.team.name} · ${task.startDate} 至 ${task.endDate}"
    }
}

/**
 * The fractional-second pattern is tried first. X accepts either Z or an offset such as +08:00.
 */
internal val isoTimestampPatterns = listOf(
    "yyyy-MM-dd'T'HH:mm:ss.SSSX",
    "yyyy-MM-dd'T'HH:mm:ssX",
)

// Tries each pattern in turn; returns null when none matches.
internal fun parseIsoTimestamp(value: String): Date? {
    isoTimestampPatterns.forEach { pattern ->
        try {
            // Each attempt builds a new strict formatter with UTC as its default zone, and the
            // first successful parse is returned.
            return SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }.parse(value)
        } catch (_: ParseException) {
        }
    }
    return null
}

internal fun formatIsoTimestamp(value: String): String {
    // Unparseable input is returned unchanged, so callers always get some text.
    val parsed = parseIsoTimestamp(value) ?: return value
    return outputTimestampFormatter.format(parsed)
}

internal fun formatIsoTimeOnly(value: String): String {
    val parsed = parseIsoTimestamp(value) ?: return value
    return outputTimeFormatter.format(parsed)
}

// Newest record first, so the first record seen per user is that user's latest one.
internal fun teamTaskLatestRecordsByUserId(
    records: List<TiduanExerciseRecordView>,
): Map<String, TiduanExerciseRecordView> =
    records
        .sortedWith(
            compareByDescending<TiduanExerciseRecordView> { record ->
                parseIsoTimestamp(record.recordedAt)?.time ?: Long.MIN_VALUE
            }.thenBy { it.id },
        )
        .fold(linkedMapOf()) { latest, record ->
            if (!latest.containsKey(record.user.id)) {
                // Only the first record seen per user is kept, which the sort makes the newest
                // one. Records with an unparseable recordedAt sort last through Long.MIN_VALUE,
                // and ties go to the smaller id. The linked map keeps users in newest-first order.
                latest[record.user.id] = record
            }
            latest
        }

internal fun teamTaskParticipantsSortedByLatestRecordTime(
    participants: List<TiduanCheckInTaskParticipantView>,
    records: List<TiduanExerciseRecordView>,
): List<TiduanCheckInTaskParticipantView> {
    // Participants with no record or an unparseable time sort last, and ties order by user id
    // ascending. For example, A's latest record at 09:00, B with none and C at 10:00 give the
    // order C, A, B.
    val recordsByUserId = teamTaskLatestRecordsByUserId(records)
    return participants.sortedWith(
        compareByDescending<TiduanCheckInTaskParticipantView> { participant ->
            recordsByUserId[participant.user.id]?.let { record ->
                parseIsoTimestamp(record.recordedAt)?.time
            } ?: Long.MIN_VALUE
        }.thenBy { it.user.id },
    )
}
