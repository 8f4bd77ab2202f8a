/*
 * Builds the check-in summary card for a team task. It first merges every source of completion
 * into one set of user ids, then splits the task's participants into pending and completed. A card
 * that lists pending members is returned whenever anyone is pending. A card that lists completed
 * members is returned only when nobody is pending and the task needs no media evidence; otherwise
 * the result is null. Self status and the card action compare zero-padded yyyy-MM-dd strings with
 * today, which defaults to the current date in Asia/Shanghai.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.currentMemberFor
import com.elberia.tiduan.core.team.teamDisplayName
import com.elberia.tiduan.core.tiduan.TiduanCheckInParticipantMode
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskParticipantView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * dateString is the selected day and only feeds the self-status action; the subtitle always uses
 * today. The result is null when nobody is pending and either nobody has completed or the task
 * requires media evidence.
 */
internal fun TeamView.taskCheckInSummaryPresentation(
    currentUserId: String,
    task: TiduanCheckInTaskView,
    records: List<TiduanExerciseRecordView>,
    canSubmit: Boolean,
    today: String = currentShanghaiDateString(),
    dateString: String = today
): TeamTaskCheckInSummaryPresentation? {
    // Pending and completed are both filtered from task.participants, so a done id that belongs to
    // no participant affects neither count.
    val doneUserIds = task.completedTaskCheckInUserIds(records)
    val pending = task.participants.filterNot { it.user.id in doneUserIds }
    val completed = task.participants.filter { it.user.id in doneUserIds }
    // Any pending participant wins: with 3 of 5 done, this returns a pending card with count 2.
    if (pending.isNotEmpty()) {
        val selfStatus = task.taskCheckInSummarySelfStatus(
            doneUserIds = doneUserIds,
            currentUserId = currentUserId,
            selectedDate = dateString,
            today = today
        )
        return TeamTaskCheckInSummaryPresentation(
            style = TeamTaskCheckInSummaryStyle.pending,
            count = pending.size,
            titleText = "${pending.size} 人待打卡",
            subtitleText = task.checkinTaskSummaryPeriodText(today),
            selfStatus = selfStatus,
            avatarGrid = pending.taskCheckInSummaryAvatarGrid(this)
        )
    }
    // Requiring media evidence suppresses this card under the same condition for which
    // teamTaskShouldShowMemberRecordCards returns true.
    if (completed.isNotEmpty() && !task.requiresMediaEvidence) {
        return TeamTaskCheckInSummaryPresentation(
            style = TeamTaskCheckInSummaryStyle.completed,
            count = completed.size,
            titleText = "${completed.size} 已打卡成员",
            subtitleText = task.checkinTaskSummaryPeriodText(today),
            selfStatus = null,
            avatarGrid = completed.taskCheckInSummaryAvatarGrid(this)
        )
    }
    return null
}

/**
 * Ignores pending members, so with 3 of 5 done this returns a completed card with count 3 where
 * taskCheckInSummaryPresentation would return a pending card with count 2.
 */
internal fun TeamView.completedTaskCheckInSummaryPresentation(
    task: TiduanCheckInTaskView,
    records: List<TiduanExerciseRecordView>,
    today: String = currentShanghaiDateString()
): TeamTaskCheckInSummaryPresentation? {
    if (task.requiresMediaEvidence) return null
    val doneUserIds = task.completedTaskCheckInUserIds(records)
    val completed = task.participants.filter { it.user.id in doneUserIds }
    return if (completed.isEmpty()) {
        null
    } else {
        TeamTaskCheckInSummaryPresentation(
            style = TeamTaskCheckInSummaryStyle.completed,
            count = completed.size,
            titleText = "${completed.size} 已打卡成员",
            subtitleText = task.checkinTaskSummaryPeriodText(today),
            selfStatus = null,
            avatarGrid = completed.taskCheckInSummaryAvatarGrid(this)
        )
    }
}

private fun TiduanCheckInParticipantMode.summaryLabel(): String = when (this) {
    TiduanCheckInParticipantMode.all -> "全体成员"
    TiduanCheckInParticipantMode.class_students -> "全部学生"
    TiduanCheckInParticipantMode.class_female_students -> "全部女生"
    TiduanCheckInParticipantMode.class_male_students -> "全部男生"
    TiduanCheckInParticipantMode.include -> "指定成员"
    TiduanCheckInParticipantMode.exclude -> "排除成员"
    // unknown falls back to the same label as all.
    TiduanCheckInParticipantMode.unknown -> "全体成员"
}

/**
 * Joins the date range and the participant label with a middle dot.
 */
private fun TiduanCheckInTaskView.checkinTaskSummaryPeriodText(today: String): String {
    return "${checkinTaskSummaryDateRangeText(startDate, endDate, today)} · ${participantMode.summaryLabel()}"
}

/**
 * Only a single-day task that falls on today gets the today label; a multi-day range formats each
 * end separately, even if it includes today.
 */
private fun checkinTaskSummaryDateRangeText(startDate: String, endDate: String, today: String): String {
    if (startDate == endDate) {
        return if (startDate == today) "今天" else checkinTaskSummaryDateText(startDate)
    }
    return "${checkinTaskSummaryDateText(startDate)}～${checkinTaskSummaryDateText(endDate)}"
}

/**
 * Leading zeros are dropped by toIntOrNull, so month 03 and day 05 become 3月5日; the year is
 * ignored. Any input without three numeric-looking parts is returned unchanged.
 */
private fun checkinTaskSummaryDateText(dateString: String): String {
    val parts = dateString.split("-")
    if (parts.size != 3) return dateString
    val month = parts[1].toIntOrNull() ?: return dateString
    val day = parts[2].toIntOrNull() ?: return dateString
    return "${month}月${day}日"
}

/**
 * A new SimpleDateFormat is built on each call because the class is not thread-safe. Locale.US
 * keeps the digits ASCII so string comparisons with task dates still work.
 */
private fun currentShanghaiDateString(): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    return formatter.format(Date())
}

fun teamTaskShouldShowMemberRecordCards(task: TiduanCheckInTaskView): Boolean =
    task.requiresMediaEvidence

// Grows by one height step for every started block of members beyond the threshold.
fun teamTaskAvatarSummaryCardHeightDp(profileCount: Int): Int =
    if (profileCount <= TeamTaskAvatarSummaryOverflowThreshold) {
        TeamTaskAvatarSummaryBaseHeightDp
    } else {
        // This is ceiling division past the threshold: 80 profiles give 184, 81 and 100 give 204,
        // and 101 gives 224.
        TeamTaskAvatarSummaryBaseHeightDp +
            ((profileCount - TeamTaskAvatarSummaryOverflowThreshold + TeamTaskAvatarSummaryHeightStepMemberCount - 1) /
                TeamTaskAvatarSummaryHeightStepMemberCount) *
            TeamTaskAvatarSummaryHeightStepDp
    }

// Users count as done if the task lists a record for them, a loaded record exists, or their participation is completed.
private fun TiduanCheckInTaskView.completedTaskCheckInUserIds(
    records: List<TiduanExerciseRecordView>
): Set<String> {
    // Being a set, it counts a user with several records once.
    val userIds = mutableSetOf<String>()
    userIds += this.records.map { it.user.id }
    userIds += records.map { it.user.id }
    userIds += this.participants
        .filter { it.completedAt != null }
        .map { it.user.id }
    return userIds
}

private fun TiduanCheckInTaskView.taskCheckInSummarySelfStatus(
    doneUserIds: Set<String>,
    currentUserId: String,
    selectedDate: String,
    today: String
): TeamTaskCheckInSummarySelfStatus? {
    // A blank id gives no self status; the trimmed id is used for every later check.
    val currentId = currentUserId.trim().ifEmpty { null } ?: return null
    // This is checked before membership, so a non-participant with a record still gets checkedIn.
    if (currentId in doneUserIds) {
        return TeamTaskCheckInSummarySelfStatus.checkedIn
    }
    if (participants.none { it.user.id == currentId }) {
        return null
    }
    // Lexicographic comparison is chronological only because both dates are zero-padded
    // yyyy-MM-dd.
    val notStarted = startDate > today
    if (notStarted) {
        return TeamTaskCheckInSummarySelfStatus.notStarted
    }
    // The action may be null, for example when the selected date lies outside the task's range or
    // the task status allows neither check-in nor makeup.
    return TeamTaskCheckInSummarySelfStatus.pending(
        action = teamTaskCheckInCardAction(
            dateString = selectedDate,
            task = this,
            currentUserId = currentId,
            completedUserIds = doneUserIds,
            today = today
        )
    )
}

/**
 * Returns null for a blank user, a user already done, a non-participant, or a date outside
 * startDate..endDate inclusive. Completion comes from completedUserIds and does not depend on
 * dateString.
 */
internal fun teamTaskCheckInCardAction(
    dateString: String,
    task: TiduanCheckInTaskView,
    currentUserId: String,
    completedUserIds: Set<String>,
    today: String
): TeamTaskCheckInCardAction? {
    val currentId = currentUserId.trim().ifEmpty { null } ?: return null
    if (currentId in completedUserIds) return null
    if (task.participants.none { it.user.id == currentId }) return null
    if (dateString < task.startDate || dateString > task.endDate) return null

    // A check-in on today needs an active task; a makeup for an earlier date accepts active or
    // ended. A future date inside the range falls through to null.
    return when {
        dateString == today && task.status == TiduanCheckInTaskStatus.active ->
            TeamTaskCheckInCardAction.checkIn
        dateString < today && task.allowsMakeupCheckIn() ->
            TeamTaskCheckInCardAction.makeup(teamTaskMakeupDateDisplayText(dateString))
        else -> null
    }
}

private fun TiduanCheckInTaskView.allowsMakeupCheckIn(): Boolean =
    status == TiduanCheckInTaskStatus.active || status == TiduanCheckInTaskStatus.ended

/**
 * Parses the date like checkinTaskSummaryDateText but always appends the makeup suffix, including
 * to the raw string on fallback.
 */
fun teamTaskMakeupDateDisplayText(dateString: String): String {
    val parts = dateString.split("-")
    if (parts.size != 3) return "$dateString 补打卡"
    val month = parts[1].toIntOrNull() ?: return "$dateString 补打卡"
    val day = parts[2].toIntOrNull() ?: return "$dateString 补打卡"
    return "${month}月${day}日 补打卡"
}

/**
 * Builds one cell per participant in list order, preferring the team member's user data over the
 * participant's. Blank avatar ids and URLs become null.
 */
private fun List<TiduanCheckInTaskParticipantView>.taskCheckInSummaryAvatarGrid(
    team: TeamView
): TeamTaskCheckInSummaryAvatarGridPresentation {
    return TeamTaskCheckInSummaryAvatarGridPresentation(
        cells = map { participant ->
            val member = team.currentMemberFor(participant.user.id)
            // The display name falls back from the member's team name to the trimmed participant
            // name, then to the participant's email as is.
            TeamTaskCheckInSummaryAvatarCell(
                participantId = participant.id,
                avatarFileId = member?.user?.avatarFileId?.trim()?.ifEmpty { null },
                avatarUrl = member?.user?.avatarUrl?.trim()?.ifEmpty { null },
                displayName = member?.teamDisplayName
                    ?: participant.user.name.trim().ifEmpty { null }
                    ?: participant.user.email,
                email = member?.user?.email ?: participant.user.email,
                glyph = taskCheckInSummaryAvatarGlyph(participant, team)
            )
        }
    )
}

private fun taskCheckInSummaryAvatarGlyph(
    participant: TiduanCheckInTaskParticipantView,
    team: TeamView
): String {
    val member = team.currentMemberFor(participant.user.id)
    // Unlike the grid's display name, this chain trims the team name and email, so a blank team
    // name falls through. It ends in a fixed one-character default.
    val display = member?.teamDisplayName?.trim()?.takeIf { it.isNotEmpty() }
        ?: participant.user.name.trim().ifEmpty { null }
        ?: participant.user.email.trim().ifEmpty { null }
        ?: "人"
    // Takes only the first character, uppercased with the root locale, so alice yields A.
    return display.take(1).uppercase(Locale.ROOT)
}

const val TeamTaskCheckInSummaryAvatarGridColumnCount = 2
/**
 * Up to 80 profiles use the base height; each started block of 20 more adds 20 dp.
 */
const val TeamTaskAvatarSummaryBaseHeightDp = 184
const val TeamTaskAvatarSummaryHeightStepDp = 20
const val TeamTaskAvatarSummaryHeightStepMemberCount = 20
const val TeamTaskAvatarSummaryOverflowThreshold = 80
