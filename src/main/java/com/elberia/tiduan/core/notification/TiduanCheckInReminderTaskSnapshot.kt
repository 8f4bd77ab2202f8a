package com.elberia.tiduan.core.notification

import kotlinx.serialization.Serializable

/**
 * Stored inside a TiduanCheckInReminderSnapshot; fields are encoded by name.
 */
@Serializable
data class TiduanCheckInReminderTaskSnapshot(
    val completedAt: String?,
    val projectName: String,
    val taskId: String,
    val teamId: String,
    val teamName: String,
    val teamType: String,
    val variantName: String,
)
