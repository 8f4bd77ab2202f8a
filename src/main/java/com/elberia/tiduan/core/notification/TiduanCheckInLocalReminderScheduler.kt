/*
 * Turns a user's active check-in tasks into reminder snapshots, one per user, local date and
 * reminder type, stores each as JSON in preferences and arms one alarm per snapshot. Both
 * scheduling methods trim the user id and clear all of the user's reminders when notifications
 * cannot be posted. Otherwise they build snapshots with buildTiduanCheckInReminderSnapshots and
 * work out which keys are affected. They then hand those keys to persistSnapshots, which writes or
 * deletes each one before scheduling or cancelling its alarm. When an alarm fires, the receiver
 * calls handleDueReminder, which reloads that snapshot, posts the still-pending tasks and then
 * deletes the snapshot and cancels its alarm.
 */
package com.elberia.tiduan.core.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.elberia.tiduan.core.storage.TiduanPreferences
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.informationDisplayName
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskView
import dagger.hilt.android.qualifiers.ApplicationContext

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal const val TiduanCheckInReminderChannelId = "check_in_reminders"
internal const val TiduanCheckInReminderTitle = "天天打卡"
internal const val TiduanCheckInReminderExtraSnapshotKey = "snapshotKey"
internal const val TiduanCheckInReminderExtraTaskIds = "taskIds"
internal const val TiduanCheckInReminderExtraLocalDate = "localDate"
internal const val TiduanCheckInReminderExtraReminderType = "reminderType"
internal const val TiduanCheckInReminderExtraTeamId = "teamId"
private const val TiduanCheckInReminderActionAlarm = "com.elberia.tiduan.action.CHECK_IN_REMINDER_ALARM"
/**
 * Both patterns check only the digit layout; out-of-range values such as month 13 or hour 25 are
 * rejected later by the non-lenient parse in localDateTimeToEpochMillis.
 */
private val TiduanCheckInReminderDatePattern = Regex("\\d{4}-\\d{2}-\\d{2}")
private val TiduanCheckInReminderTimePattern = Regex("\\d{2}:\\d{2}")

@Singleton
class TiduanCheckInLocalReminderScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dataStore: DataStore<Preferences>,
    private val json: Json,
    private val notificationRepository: TiduanNotificationRepository,
) : TiduanCheckInReminderScheduler {
    // Looked up again on every access; the non-null assertion throws if the system returns no
    // AlarmManager.
    private val alarmManager: AlarmManager
        get() = context.getSystemService(AlarmManager::class.java)!!

    // Replaces the user's reminders for every date touched by the new snapshots or by localDate,
    // and leaves stored snapshots on other dates alone.
    override suspend fun scheduleAllTeamReminders(
        userId: String,
        entries: List<TiduanCheckInReminderTeamTasks>,
        localDate: String?,
    ) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isEmpty()) return
        if (!notificationRepository.canPostNotifications()) {
            clearRemindersForUser(normalizedUserId)
            return
        }

        val nextSnapshots = buildTiduanCheckInReminderSnapshots(normalizedUserId, entries)
        val affectedDates = affectedLocalDatesFor(nextSnapshots.keys, localDate)
        // Existing keys on affected dates that are absent from nextSnapshots have no entry in the
        // map passed on, so persistSnapshots deletes them; for example, if localDate is today and
        // no task now yields a reminder today, today's stored snapshots are removed.
        val affectedKeys = nextSnapshots.keys + existingSnapshotKeysForUser(normalizedUserId).filter { it.localDate in affectedDates }
        persistSnapshots(affectedKeys = affectedKeys, snapshots = nextSnapshots)
    }

    // Updates only one team's share of the user's snapshots and keeps other teams' tasks that
    // share the same date and type key.
    override suspend fun scheduleTeamReminders(
        userId: String,
        team: TeamView,
        tasks: List<TiduanCurrentCheckInTaskView>,
        localDate: String?,
    ) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isEmpty()) return
        if (!notificationRepository.canPostNotifications()) {
            clearRemindersForUser(normalizedUserId)
            return
        }

        val existingSnapshots = loadSnapshots().filterKeys { it.userId == normalizedUserId }
        val builtSnapshots = buildTiduanCheckInReminderSnapshots(
            userId = normalizedUserId,
            entries = listOf(TiduanCheckInReminderTeamTasks(team = team, tasks = tasks)),
        )
        val affectedDates = affectedLocalDatesFor(builtSnapshots.keys, localDate)
        val mergedSnapshots = existingSnapshots.toMutableMap().apply {
            builtSnapshots.forEach { (key, builtSnapshot) ->
                val previousSnapshot = this[key]
                val previousTasks = previousSnapshot?.tasks.orEmpty()
                // This team's old tasks are dropped before its freshly built tasks are appended,
                // so repeated calls do not duplicate them.
                val remainingTasks = previousTasks.filterNot { it.teamId == team.id }
                // Other teams' tasks keep their time: start reminders take the earlier time, end
                // reminders the later one.
                val scheduledAt = when {
                    // Example: a stored start reminder at 08:00 that still holds team A's tasks,
                    // merged with team B built at 07:30, fires at 07:30; an end reminder would
                    // keep the later of the two times.
                    previousSnapshot == null || remainingTasks.isEmpty() -> builtSnapshot.scheduledAtEpochMillis
                    key.reminderType == TiduanCheckInReminderType.Start.wireName ->
                        minOf(previousSnapshot.scheduledAtEpochMillis, builtSnapshot.scheduledAtEpochMillis)
                    else -> maxOf(previousSnapshot.scheduledAtEpochMillis, builtSnapshot.scheduledAtEpochMillis)
                }
                this[key] = builtSnapshot.copy(
                    scheduledAtEpochMillis = scheduledAt,
                    tasks = remainingTasks + builtSnapshot.tasks,
                )
            }
            // Drop this team's tasks from affected-date snapshots it no longer has reminders in.
            val affectedStale = existingSnapshots.filterKeys { it.localDate in affectedDates }
            affectedStale.forEach { (key, previousSnapshot) ->
                if (key in builtSnapshots) return@forEach
                val remainingTasks = previousSnapshot.tasks.filterNot { it.teamId == team.id }
                if (remainingTasks.isEmpty()) remove(key) else this[key] = previousSnapshot.copy(tasks = remainingTasks)
            }
        }
        // Removed keys stay in affectedKeys but are missing from the filtered map, which makes
        // persistSnapshots delete them and cancel their alarms.
        val affectedKeys = existingSnapshots.keys.filter { it.localDate in affectedDates }.toSet() + builtSnapshots.keys
        persistSnapshots(
            affectedKeys = affectedKeys,
            snapshots = mergedSnapshots.filterKeys { it in affectedKeys },
        )
    }

    // The key string is the one the alarm intent carried; if nothing is stored under it or the
    // JSON cannot be decoded, the method does nothing.
    override suspend fun handleDueReminder(snapshotKey: String) {
        val snapshot = loadSnapshot(snapshotKey) ?: return
        // Tasks with a completion time are left out, so the notification lists only unfinished
        // work.
        val pendingSnapshot = snapshot.copy(
            tasks = snapshot.tasks.filter { it.completedAt == null },
        )
        // When every task is completed, no notification is posted, but the snapshot and alarm are
        // still cleared.
        if (pendingSnapshot.tasks.isEmpty()) {
            removeSnapshot(snapshotKey)
            cancelAlarm(snapshotKey)
            return
        }

        notificationRepository.postCheckInReminder(pendingSnapshot)
        removeSnapshot(snapshotKey)
        cancelAlarm(snapshotKey)
    }

    private suspend fun persistSnapshots(
        affectedKeys: Set<TiduanCheckInReminderSnapshotKey>,
        snapshots: Map<TiduanCheckInReminderSnapshotKey, TiduanCheckInReminderSnapshot>,
    ) {
        // Taking the time once makes the preference loop and the alarm loop apply the same filter,
        // so each stored snapshot has a matching alarm.
        val now = System.currentTimeMillis()
        dataStore.edit { preferences ->
            affectedKeys.forEach { key ->
                val snapshot = snapshots[key]?.takeIf { it.scheduledAtEpochMillis > now && it.tasks.any { task -> task.completedAt == null } }
                if (snapshot == null) {
                    preferences.remove(TiduanPreferences.checkInReminderSnapshot(key.userId, key.localDate, key.reminderType))
                } else {
                    preferences[TiduanPreferences.checkInReminderSnapshot(key.userId, key.localDate, key.reminderType)] =
                        json.encodeToString(snapshot)
                }
            }
        }
        // Alarms are set after the edit has finished, so a firing alarm finds its snapshot already
        // stored.
        affectedKeys.forEach { key ->
            val snapshot = snapshots[key]?.takeIf { it.scheduledAtEpochMillis > now && it.tasks.any { task -> task.completedAt == null } }
            if (snapshot == null) cancelAlarm(key.preferenceKey) else scheduleAlarm(key.preferenceKey, snapshot.scheduledAtEpochMillis)
        }
    }

    private suspend fun existingSnapshotKeysForUser(userId: String): Set<TiduanCheckInReminderSnapshotKey> =
        loadSnapshots().keys.filter { it.userId == userId }.toSet()

    // Deletes every stored snapshot for the user and cancels each alarm by the same preference key
    // the alarms were created with.
    private suspend fun clearRemindersForUser(userId: String) {
        val keys = existingSnapshotKeysForUser(userId)
        dataStore.edit { preferences ->
            keys.forEach { key -> preferences.remove(stringPreferencesKey(key.preferenceKey)) }
        }
        keys.forEach { key -> cancelAlarm(key.preferenceKey) }
    }

    private suspend fun loadSnapshot(snapshotKey: String): TiduanCheckInReminderSnapshot? =
        dataStore.data.first()[stringPreferencesKey(snapshotKey)]
            ?.let { value -> runCatching { json.decodeFromString<TiduanCheckInReminderSnapshot>(value) }.getOrNull() }

    // Scans all preferences and keeps only string values whose name has the snapshot prefix and
    // whose JSON decodes. The key is rebuilt from the snapshot's own fields rather than from the
    // preference name.
    private suspend fun loadSnapshots(): Map<TiduanCheckInReminderSnapshotKey, TiduanCheckInReminderSnapshot> =
        dataStore.data.first().asMap().entries.mapNotNull { (key, value) ->
            val preferenceKey = key.name
            if (!preferenceKey.startsWith(TiduanPreferences.CheckInReminderSnapshotPrefix) || value !is String) return@mapNotNull null
            val snapshot = runCatching { json.decodeFromString<TiduanCheckInReminderSnapshot>(value) }.getOrNull()
                ?: return@mapNotNull null
            TiduanCheckInReminderSnapshotKey(
                userId = snapshot.userId,
                localDate = snapshot.localDate,
                reminderType = snapshot.reminderType,
            ) to snapshot
        }.toMap()

    private suspend fun removeSnapshot(snapshotKey: String) {
        dataStore.edit { preferences -> preferences.remove(stringPreferencesKey(snapshotKey)) }
    }

    // Uses wall-clock time, wakes the device and may fire during Doze; the system may deliver it
    // somewhat later than requested.
    private fun scheduleAlarm(snapshotKey: String, triggerAtMillis: Long) {
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAtMillis,
            alarmPendingIntent(snapshotKey),
        )
    }

    private fun cancelAlarm(snapshotKey: String) {
        alarmManager.cancel(alarmPendingIntent(snapshotKey))
    }

    // The request code comes from the key's hash, so the same key always gives the same
    // PendingIntent identity and cancel() matches what scheduleAlarm set. FLAG_UPDATE_CURRENT
    // refreshes the extras on reuse.
    private fun alarmPendingIntent(snapshotKey: String): PendingIntent {
        val requestCode = notificationRequestCode(snapshotKey)
        val intent = Intent(context, TiduanCheckInReminderAlarmReceiver::class.java).apply {
            action = "com.elberia.tiduan.action.CHECK_IN_REMINDER_ALARM"
            putExtra("snapshotKey", snapshotKey)
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}

/**
 * Each task that passes the filter adds up to two candidates, a start one on its start date and an
 * end one on its end date, grouped by user, date and reminder type. A task whose start and end
 * fall on the same date adds one candidate to each of two different keys.
 */
fun buildTiduanCheckInReminderSnapshots(
    userId: String,
    entries: List<TiduanCheckInReminderTeamTasks>,
): Map<TiduanCheckInReminderSnapshotKey, TiduanCheckInReminderSnapshot> {
    val grouped = mutableMapOf<TiduanCheckInReminderSnapshotKey, MutableList<TiduanCheckInReminderCandidate>>()
    entries.forEach { entry ->
        entry.tasks.forEach { task ->
            // Only active tasks the current user still has to complete get reminders.
            if (
                task.status != TiduanCheckInTaskStatus.active ||
                task.currentUserParticipant == null ||
                task.currentUserParticipant.completedAt != null
            ) {
                return@forEach
            }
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

    // Sorting by team name, project name and task id gives each snapshot a fixed task order
    // regardless of input order.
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
            scheduledAtEpochMillis = scheduledAtForCandidates(key.reminderType, normalized),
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

/**
 * Counts only uncompleted tasks and builds one segment per team, listing that team's distinct
 * project names. Example: two tasks in team A with projects X and Y plus one in team B with
 * project X give a count of 3 and two segments.
 */
fun formatTiduanCheckInReminderBody(
    tasks: List<TiduanCheckInReminderTaskSnapshot>,
    reminderType: String,
): String {
    val activeTasks = tasks.filter { it.completedAt == null }
    val totalCount = activeTasks.size
    val teamSegments = activeTasks
        .groupBy { task -> "${task.teamId}:${task.teamName}:${task.teamType}" }
        .map { (_, teamTasks) ->
            val representativeTask = teamTasks.first()
            val projectNames = teamTasks.map { it.projectName }.distinct()
            "${teamDisplayName(representativeTask.teamName, representativeTask.teamType)}的${joinChineseList(projectNames)}打卡"
        }
    val prefix = if (reminderType == TiduanCheckInReminderType.Start.wireName) {
        "你今天有 $totalCount 个打卡任务"
    } else {
        "你今天还有 $totalCount 个打卡任务未完成"
    }
    return "$prefix：${teamSegments.joinToString("，")}。"
}

/**
 * Returns every date found in the keys plus localDate when it is non-null and, after trimming,
 * matches the yyyy-MM-dd layout; a malformed localDate is ignored.
 */
internal fun affectedLocalDatesFor(
    keys: Set<TiduanCheckInReminderSnapshotKey>,
    localDate: String?,
): Set<String> {
    val normalizedDate = localDate?.trim()
        ?.takeIf { it.matches(TiduanCheckInReminderDatePattern) }
    return keys.map { it.localDate }.toSet() + listOfNotNull(normalizedDate)
}

/**
 * Returns without adding anything when the time is missing or malformed, when the date is
 * malformed, or when the pair cannot be parsed. This check ensures that every candidate in a group
 * has a parseable time.
 */
private fun addReminderCandidate(
    grouped: MutableMap<TiduanCheckInReminderSnapshotKey, MutableList<TiduanCheckInReminderCandidate>>,
    userId: String,
    team: TeamView,
    task: TiduanCurrentCheckInTaskView,
    reminderType: TiduanCheckInReminderType,
    localDate: String,
    reminderTime: String?,
) {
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
        teamName = team.informationDisplayName,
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
    // Each candidate was added only after this same conversion succeeded, so the list is non-empty
    // and first() and last() do not throw.
    val times = candidates.mapNotNull { candidate ->
        localDateTimeToEpochMillis(candidate.localDate, candidate.reminderTime, candidate.timezone)
    }.sorted()
    return if (reminderType == TiduanCheckInReminderType.Start.wireName) {
        times.first()
    } else {
        times.last()
    }
}

/**
 * Unknown team types map to "team" and so get the team suffix when displayed.
 */
private fun TeamType.wireName(): String = when (this) {
    TeamType.class_ -> "class"
    TeamType.team -> "team"
    TeamType.unknown -> "team"
}

/**
 * A blank name becomes the suffix alone, and a name that already ends with the suffix or with 班 is
 * left unchanged rather than given a second suffix.
 */
private fun teamDisplayName(teamName: String, teamType: String): String {
    val suffix = if (teamType == "class") "班级" else "小队"
    val name = teamName.trim().ifEmpty { suffix }
    return if (name.endsWith(suffix) || name.endsWith("班")) name else "$name$suffix"
}

private fun localDateTimeToEpochMillis(
    localDate: String,
    localTime: String,
    timezone: String,
): Long? {
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
        isLenient = false
        // A blank timezone falls back to Asia/Shanghai; TimeZone.getTimeZone returns GMT for an
        // unrecognised id instead of failing.
        timeZone = TimeZone.getTimeZone(timezone.trim().ifEmpty { "Asia/Shanghai" })
    }
    // With isLenient off, values such as 24:30 or a 30th of February throw, and runCatching turns
    // that into null.
    return runCatching { formatter.parse("$localDate $localTime")?.time }.getOrNull()
}

/**
 * Example: one value is returned as it stands, two are joined with 和, and ["A", "B", "C"] becomes
 * "A、B和C".
 */
private fun joinChineseList(values: List<String>): String =
    when (values.size) {
        0 -> ""
        1 -> values.first()
        2 -> "${values[0]}和${values[1]}"
        else -> "${values.dropLast(1).joinToString("、")}和${values.last()}"
    }

/**
 * String.hashCode is defined by the language, so the same key gives the same code across process
 * restarts.
 */
internal fun notificationRequestCode(value: String): Int = value.hashCode()
