/*
 * Bundles, as plain strings, one check-in task's team, project, variant, time zone and reminder
 * time; completedAt may be null.
 */
package com.elberia.tiduan.core.notification

internal data class TiduanCheckInReminderCandidate(
    val completedAt: String?,
    val localDate: String,
    val projectName: String,
    val reminderTime: String,
    val taskId: String,
    val teamId: String,
    val teamName: String,
    val teamType: String,
    val timezone: String,
    val variantName: String,
)
