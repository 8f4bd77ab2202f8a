/*
 * Stores, per trimmed user id, when the task-list notification primer was last shown. It decides
 * from that timestamp whether the primer is due again.
 */
package com.elberia.tiduan.feature.teams

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.elberia.tiduan.core.storage.TiduanPreferences
import javax.inject.Inject
import kotlinx.coroutines.flow.first

class TeamNotificationTaskListPrimerRepository @Inject constructor(
    private val dataStore: DataStore<Preferences>
) {
    /**
     * A blank id never shows the primer, and a missing timestamp always does. For example, if it
     * was shown at 0 and checked at 172,800,000, the difference equals the threshold, so it is due
     * again.
     */
    suspend fun shouldShowTaskListPrimer(
        userId: String,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isEmpty()) return false
        val preferences = dataStore.data.first()
        val key = TiduanPreferences.teamNotificationTaskListPrimerLastShownAt(normalizedUserId)
        val lastShownAt = preferences[key]
        // Show again once two days have passed since it was last shown.
        return lastShownAt == null ||
            nowMillis - lastShownAt >= 172_800_000L
    }

    suspend fun markTaskListPrimerShown(
        userId: String,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isEmpty()) return
        val legacyShownKey = TiduanPreferences.teamNotificationTaskListPrimerShown(normalizedUserId)
        val key = TiduanPreferences.teamNotificationTaskListPrimerLastShownAt(normalizedUserId)
        // Both keys are written in one edit, so the boolean flag and the timestamp are set
        // together; only the timestamp is read back by this class.
        dataStore.edit { preferences ->
            preferences[legacyShownKey] = true
            preferences[key] = nowMillis
        }
    }
}
