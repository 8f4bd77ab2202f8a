package com.elberia.tiduan.core.notification

import com.elberia.tiduan.core.storage.TiduanPreferences

/**
 * One stored snapshot and one alarm exist per key. preferenceKey is the snapshot's preference name,
 * which the alarm carries back to handleDueReminder.
 */
data class TiduanCheckInReminderSnapshotKey(
    val userId: String,
    val localDate: String,
    val reminderType: String,
) {
    val preferenceKey: String
        get() = TiduanPreferences.checkInReminderSnapshot(userId, localDate, reminderType).name
}
