package com.elberia.tiduan.core.notification

import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.getInformationDisplayName
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskView

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

private const val TiduanCheckInReminderChannelId = "check_in_reminders"
private const val TiduanCheckInReminderTitle = "天天打卡"
private const val TiduanCheckInReminderExtraSnapshotKey = "snapshotKey"
private const val TiduanCheckInReminderExtraTaskIds = "taskIds"
private const val TiduanCheckInReminderExtraLocalDate = "localDate"
private const val TiduanCheckInReminderExtraReminderType = "reminderType"
private const val TiduanCheckInReminderExtraTeamId = "teamId"
private const val TiduanCheckInReminderActionAlarm = "com.elberia.tiduan.action.CHECK_IN_REMINDER_ALARM"
private val TiduanCheckInReminderDatePattern = Regex("\\d{4}-\\d{2}-\\d{2}")
private val TiduanCheckInReminderTimePattern = Regex("\\d{2}:\\d{2}")

fun buildTiduanCheckInReminderSnapshots(
    userId: String,
    entries: List<TiduanCheckInReminderTeamTasks>,
): Map<TiduanCheckInReminderSnapshotKey, TiduanCheckInReminderSnapshot> {
    // Keyed by user, date and reminder type, so all tasks sharing one day and type collapse into a
    // single notification.
    val grouped = mutableMapOf<TiduanCheckInReminderSnapshotKey, MutableList<TiduanCheckInReminderCandidate>>()
    entries.forEach { entry ->
        entry.tasks.forEach { task ->
            // Only active tasks the current user still has to complete get reminders.
            if (
                task.status != TiduanCheckInTaskStatus.active ||
                task.currentUserParticipant == null ||
                task.currentUserParticipant.completedAt != null
            ) {
                // Skips only this task; the other tasks in the entry are still considered.
                return@forEach
            }
            // A task yields a start reminder on its start date and an end reminder on its end
            // date. A missing or unparseable time drops only that one reminder.
            addReminderCandidate(
                grouped = grouped,
                userId = userId,
                team = entry.team,
                task = task,
                reminderType = TiduanCheckInReminderType.Start,
                localDate = task.startDate,
                reminderTime = task.startReminderTime,
            )
            addReminderCandidate(
                grouped = grouped,
                userId = userId,
                team = entry.team,
                task = task,
                reminderType = TiduanCheckInReminderType.End,
                localDate = task.endDate,
                reminderTime = task.endReminderTime,
            )
        }
    }

    // The fixed sort makes the task list and body text independent of input order.
    return grouped.mapValues { (key, candidates) ->
        val normalized = candidates.sortedWith(
            compareBy<TiduanCheckInReminderCandidate> { it.teamName }
                .thenBy { it.projectName }
                .thenBy { it.taskId },
        )
        TiduanCheckInReminderSnapshot(
            userId = key.userId,
            localDate = key.localDate,
            reminderType = key.reminderType,
            scheduledAt = scheduledAtForCandidates(key.reminderType, normalized),
            tasks = normalized.map { candidate ->
                TiduanCheckInReminderTaskSnapshot(
                    taskId = candidate.taskId,
                    teamId = candidate.teamId,
                    teamName = candidate.teamName,
                    teamType = candidate.teamType,
                    projectName = candidate.projectName,
                    variantName = candidate.variantName,
                    completedAt = candidate.completedAt,
                )
            },
        )
    }
}

fun formatTiduanCheckInReminderBody(
    tasks: List<TiduanCheckInReminderTaskSnapshot>,
    reminderType: String,
): String {
    // Completed tasks are left out of both the count and the team segments.
    val activeTasks = tasks.filter { it.completedAt == null }
    val totalCount = activeTasks.size
    // The key includes id, name and type, so two teams with the same name stay separate.
    val teamSegments = activeTasks
        .groupBy { task -> "${task.teamId}:${task.teamName}:${task.teamType}" }
        .map { (_, teamTasks) ->
            val representativeTask = teamTasks.first()
            // Repeated project names within one team are listed once.
            val projectNames = teamTasks.map { it.projectName }.distinct()
            "${teamDisplayName(representativeTask.teamName, representativeTask.teamType)}的${joinChineseList(projectNames)}打卡"
        }
    // Any type other than the start wire name gets the "still unfinished" wording.
    val prefix = if (reminderType == TiduanCheckInReminderType.Start.wireName) {
        "你今天有 $totalCount 个打卡任务"
    } else {
        "你今天还有 $totalCount 个打卡任务未完成"
    }
    return "$prefix：${teamSegments.joinToString("，")}。"
}

internal fun affectedLocalDatesFor(
    keys: Set<TiduanCheckInReminderSnapshotKey>,
    localDate: String?,
): Set<String> {
    val normalizedDate = localDate?.trim()
        ?.takeIf { it.matches(TiduanCheckInReminderDatePattern) }
    // A supplied date is added only if it is yyyy-MM-dd after trimming. Otherwise only the keys'
    // own dates are returned.
    return keys.map { it.localDate }.toSet() + listOfNotNull(normalizedDate)
}

private fun addReminderCandidate(
    grouped: MutableMap<TiduanCheckInReminderSnapshotKey, MutableList<TiduanCheckInReminderCandidate>>,
    userId: String,
    team: TeamView,
    task: TiduanCurrentCheckInTaskView,
    reminderType: TiduanCheckInReminderType,
    localDate: String,
    reminderTime: String?,
) {
    // The time must be exactly HH:mm: "08:30" passes, while "8:30" drops the reminder.
    val normalizedReminderTime = reminderTime?.trim()
        ?.takeIf { it.matches(TiduanCheckInReminderTimePattern) }
        ?: return
    val normalizedDate = localDate.trim()
        .takeIf { it.matches(TiduanCheckInReminderDatePattern) }
        ?: return
    // Skip date/time combinations that cannot be parsed in the task's timezone.
    localDateTimeToEpochMillis(
        localDate = normalizedDate,
        localTime = normalizedReminderTime,
        timezone = task.timezone,
    ) ?: return

    grouped.getOrPut(
        TiduanCheckInReminderSnapshotKey(
            userId = userId,
            localDate = normalizedDate,
            reminderType = reminderType.wireName,
        ),
    ) { mutableListOf() } += TiduanCheckInReminderCandidate(
        completedAt = task.currentUserParticipant?.completedAt,
        localDate = normalizedDate,
        reminderTime = normalizedReminderTime,
        timezone = task.timezone,
        taskId = task.id,
        teamId = team.id,
        teamName = team.getInformationDisplayName(),
        teamType = team.teamType.wireName(),
        projectName = task.project.name,
        variantName = task.projectVariant.name,
    )
}

// Start reminders fire at the earliest candidate time, end reminders at the latest.
private fun scheduledAtForCandidates(
    reminderType: String,
    candidates: List<TiduanCheckInReminderCandidate>,
): Long {
    val times = candidates.mapNotNull { candidate ->
        localDateTimeToEpochMillis(candidate.localDate, candidate.reminderTime, candidate.timezone)
    }.sorted()
    return if (reminderType == TiduanCheckInReminderType.Start.wireName) {
        // A key exists only if at least one candidate parsed in addReminderCandidate with these
        // same inputs, so the list is never empty here.
        times.first()
    } else {
        times.last()
    }
}

private fun TeamType.wireName(): String = when (this) {
    TeamType.class_ -> "class"
    TeamType.team -> "team"
    // Unknown types are treated as "team" and display with the 小队 suffix.
    TeamType.unknown -> "team"
}

private fun teamDisplayName(teamName: String, teamType: String): String {
    val suffix = if (teamType == "class") "班级" else "小队"
    val name = teamName.trim().ifEmpty { suffix }
    // "三年二班" stays as is, "Alpha" becomes "Alpha小队", and a blank name becomes just the suffix.
    return if (name.endsWith(suffix) || name.endsWith("班")) name else "$name$suffix"
}

private fun localDateTimeToEpochMillis(
    localDate: String,
    localTime: String,
    timezone: String,
): Long? {
    // A new formatter is built per call because SimpleDateFormat is not thread-safe. Non-lenient
    // parsing rejects values like month 13 or 25:00 instead of rolling them over.
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
        isLenient = false
        // A blank timezone falls back to Asia/Shanghai. An unrecognized ID resolves to GMT instead
        // of failing.
        timeZone = TimeZone.getTimeZone(timezone.trim().ifEmpty { "Asia/Shanghai" })
    }
    // Parse failures become null, so the caller skips the reminder.
    return runCatching { formatter.parse("$localDate $localTime")?.time }.getOrNull()
}

private fun joinChineseList(values: List<String>): String =
    when (values.size) {
        0 -> ""
        1 -> values.first()
        2 -> "${values[0]}和${values[1]}"
        else -> "${values.dropLast(1).joinToString("、")}和${values.last()}"
    }

/**
 * String.hashCode is stable across runs, so the same key always gives the same request code.
 * Distinct keys can still collide.
 */
internal fun notificationRequestCode(value: String): Int = value.hashCode()
