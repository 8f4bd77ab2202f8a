/*
 * A kotlinx-serializable record of one reminder: user, local date, type, scheduled epoch
 * milliseconds and its task snapshots.
 */
package com.elberia.tiduan.core.notification

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInReminderSnapshot(
    val localDate: String,
    val reminderType: String,
    val scheduledAtEpochMillis: Long,
    val tasks: List<TiduanCheckInReminderTaskSnapshot>,
    val userId: String,
)
