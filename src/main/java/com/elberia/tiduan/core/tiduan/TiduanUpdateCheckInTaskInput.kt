/*
 * Holds a check-in task update as a kotlinx-serializable value, and participantMode goes through
 * its own custom serializer.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * Properties with default values may be left out when decoding, while the rest are required.
 */
@Serializable
data class TiduanUpdateCheckInTaskInput(
    val endDate: String,
    val endReminderTime: String? = null,
    @Serializable(with = TiduanCheckInParticipantModeSerializer::class)
    val participantMode: TiduanCheckInParticipantMode,
    val participantUserIds: List<String> = emptyList(),
    val requiresMediaEvidence: Boolean,
    val startDate: String,
    val startReminderTime: String? = null,
    val taskId: String,
    val timezone: String,
    val title: String? = null,
)
