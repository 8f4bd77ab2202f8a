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
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskView
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps one stored snapshot and one alarm per user, local date and reminder type. The alarm
 * receiver gets the key's preference name back and calls handleDueReminder with it.
 */
@Singleton
class TiduanCheckInLocalReminderScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dataStore: DataStore<Preferences>,
    private val json: Json,
    private val notificationRepository: TiduanNotificationRepository,
) : TiduanCheckInReminderScheduler {
    /**
     * Looked up on each access rather than cached in a field.
     */
    private val alarmManager: AlarmManager
        get() = context.getSystemService(AlarmManager::class.java)

    override suspend fun scheduleAllTeamReminders(
        userId: String,
        entries: List<TiduanCheckInReminderTeamTasks>,
        localDate: String,
    ) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isEmpty()) return
        // If notifications cannot be posted, every stored snapshot and alarm for the user is
        // dropped, not only those for localDate.
        if (!notificationRepository.canPostNotifications()) {
            clearRemindersForUser(normalizedUserId)
            return
        }

        val nextSnapshots = buildTiduanCheckInReminderSnapshots(normalizedUserId, entries)
        val affectedDates = affectedLocalDatesFor(nextSnapshots.keys, localDate)
        // Existing keys on the affected dates are included so that reminders missing from the new
        // build are removed and their alarms cancelled. Keys on other dates are left untouched.
        val affectedKeys = nextSnapshots.keys + existingSnapshotKeysForUser(normalizedUserId).filter { it.localDate in affectedDates }
        persistSnapshots(affectedKeys = affectedKeys, snapshots = nextSnapshots)
    }

    override suspend fun scheduleTeamReminders(
        userId: String,
        team: TeamView,
        tasks: List<TiduanCurrentCheckInTaskView>,
        localDate: String,
    ) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isEmpty()) return
        if (!notificationRepository.canPostNotifications()) {
            clearRemindersForUser(normalizedUserId)
            return
        }

        // Snapshots hold tasks from several teams. Only this team's tasks are replaced, so other
        // teams' reminders for the same key survive.
        val existingSnapshots = loadSnapshots().filterKeys { it.userId == normalizedUserId }
        val builtSnapshots = buildTiduanCheckInReminderSnapshots(
            userId = normalizedUserId,
            entries = listOf(TiduanCheckInReminderTeamTasks(team = team, tasks = tasks)),
        )
        val affectedDates = affectedLocalDatesFor(builtSnapshots.keys, localDate)
        val mergedSnapshots = existingSnapshots.toMutableMap().apply {
            builtSnapshots.forEach { (key, builtSnapshot) ->
                val previousTasks = this[key]?.tasks.orEmpty()
                val remainingTasks = previousTasks.filterNot { it.teamId == team.id }
                this[key] = builtSnapshot.copy(tasks = remainingTasks + builtSnapshot.tasks)
            }
            // Drop this team's tasks from affected-date snapshots it no longer has reminders in.
            val affectedStale = existingSnapshots.filterKeys { it.localDate in affectedDates }
            affectedStale.forEach { (key, previousSnapshot) ->
                if (key in builtSnapshots) return@forEach
                val remainingTasks = previousSnapshot.tasks.filterNot { it.teamId == team.id }
                if (remainingTasks.isEmpty()) remove(key) else this[key] = previousSnapshot.copy(tasks = remainingTasks)
            }
        }
        // Only keys on the affected dates or in the new build are rewritten. The filter below
        // keeps the merge from re-persisting other dates.
        val affectedKeys = existingSnapshots.keys.filter { it.localDate in affectedDates }.toSet() + builtSnapshots.keys
        persistSnapshots(
            affectedKeys = affectedKeys,
            snapshots = mergedSnapshots.filterKeys { it in affectedKeys },
        )
    }

    /**
     * Runs when an alarm fires. The snapshot is removed and the alarm cancelled in both branches,
     * so a key never notifies twice.
     */
    override suspend fun handleDueReminder(snapshotKey: String) {
        val snapshot = loadSnapshot(snapshotKey) ?: return
        val pendingSnapshot = snapshot.copy(
            tasks = snapshot.tasks.filter { it.completedAt == null },
        )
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
        // Read once so the storage pass and the alarm pass keep or drop exactly the same keys.
        val now = System.currentTimeMillis()
        // Storage is written before alarms are set, so a firing alarm finds its snapshot. A
        // snapshot already due, or with every task completed, is deleted instead of stored.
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
        affectedKeys.forEach { key ->
            val snapshot = snapshots[key]?.takeIf { it.scheduledAtEpochMillis > now && it.tasks.any { task -> task.completedAt == null } }
            // A key with nothing left to remind about has its alarm cancelled, even if no alarm
            // was set for it.
            if (snapshot == null) cancelAlarm(key.preferenceKey) else scheduleAlarm(key.preferenceKey, snapshot.scheduledAtEpochMillis)
        }
    }

    private suspend fun existingSnapshotKeysForUser(userId: String): Set<TiduanCheckInReminderSnapshotKey> =
        loadSnapshots().keys.filter { it.userId == userId }.toSet()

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

    private suspend fun loadSnapshots(): Map<TiduanCheckInReminderSnapshotKey, TiduanCheckInReminderSnapshot> =
        dataStore.data.first().asMap().entries.mapNotNull { (key, value) ->
            val preferenceKey = key.name
            // Other preferences share this store. Non-string values and undecodable JSON are
            // skipped rather than failing the whole load.
            if (!preferenceKey.startsWith("tiduan.checkInReminder.snapshot.") || value !is String) return@mapNotNull null
            val snapshot = runCatching { json.decodeFromString<TiduanCheckInReminderSnapshot>(value) }.getOrNull()
                ?: return@mapNotNull null
            // The key is rebuilt from the snapshot's own fields, not parsed from the preference
            // name.
            TiduanCheckInReminderSnapshotKey(
                userId = snapshot.userId,
                localDate = snapshot.localDate,
                reminderType = snapshot.reminderType,
            ) to snapshot
        }.toMap()

    private suspend fun removeSnapshot(snapshotKey: String) {
        dataStore.edit { preferences -> preferences.remove(stringPreferencesKey(snapshotKey)) }
    }

    private fun scheduleAlarm(snapshotKey: String, triggerAtMillis: Long) {
        // Inexact alarm that may still fire while the device idles.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAtMillis,
            alarmPendingIntent(snapshotKey),
        )
    }

    private fun cancelAlarm(snapshotKey: String) {
        alarmManager.cancel(alarmPendingIntent(snapshotKey))
    }

    /**
     * Cancelling works by rebuilding an equal PendingIntent: same request code, receiver and
     * action. Extras are not part of that match. FLAG_UPDATE_CURRENT replaces the stored
     * snapshotKey extra.
     */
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
