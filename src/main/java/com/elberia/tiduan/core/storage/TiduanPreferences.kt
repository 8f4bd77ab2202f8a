/*
 * DataStore preference keys. Fixed keys cover app-wide settings, and functions build per-user keys
 * by appending the trimmed user id to a fixed prefix.
 */
package com.elberia.tiduan.core.storage

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object TiduanPreferences {
    val privacyConsentAccepted = booleanPreferencesKey("tiduan.privacyConsent.accepted")
    val dismissedRecommendedUpdateTargetBuild = intPreferencesKey("tiduan.mobile.dismissedRecommendedUpdateTargetBuild")
    val rawVideoRetentionDays = intPreferencesKey("tiduan.cache.rawVideoRetentionDays")
    val jumpRopeRecognitionSensitivity = stringPreferencesKey("tiduan.jumpRope.recognitionSensitivity")

    /**
     * Because of the trim, " u1 " and "u1" share one key.
     */
    fun teamNotificationTaskListPrimerShown(userId: String) =
        booleanPreferencesKey("tiduan.notification.taskListPrimerShown.${userId.trim()}")

    fun teamNotificationTaskListPrimerLastShownAt(userId: String) =
        longPreferencesKey("tiduan.notification.taskListPrimerLastShownAt.${userId.trim()}")

    fun checkInLandingPage(userId: String) =
        stringPreferencesKey("tiduan.checkIn.landingPage.${userId.trim()}")

    /**
     * Only userId is trimmed. With userId " u1 ", localDate "d" and reminderType "r", the key name
     * is tiduan.checkInReminder.snapshot.u1.d.r.
     */
    fun checkInReminderSnapshot(userId: String, localDate: String, reminderType: String) =
        stringPreferencesKey("tiduan.checkInReminder.snapshot.${userId.trim()}.$localDate.$reminderType")

    /**
     * Equals the start of every name built by checkInReminderSnapshot, so every user's snapshots
     * match this prefix.
     */
    const val CheckInReminderSnapshotPrefix = "tiduan.checkInReminder.snapshot."
}
