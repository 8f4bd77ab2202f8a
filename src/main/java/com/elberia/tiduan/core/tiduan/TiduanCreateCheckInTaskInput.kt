/*
 * Carries the values for creating a check-in task as one serializable object: team, project and
 * variant IDs, date range, timezone, participant choice, media-evidence flag and optional
 * reminders and title.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input, and participantMode goes through its
 * own serializer.
 */
@Serializable
data class TiduanCreateCheckInTaskInput(
    val endDate: String,
    val endReminderTime: String? = null,
    @Serializable(with = TiduanCheckInParticipantModeSerializer::class)
    val participantMode: TiduanCheckInParticipantMode,
    val participantUserIds: List<String> = emptyList(),
    val projectId: String,
    val projectVariantId: String,
    val requiresMediaEvidence: Boolean,
    val startDate: String,
    val startReminderTime: String? = null,
    val teamId: String,
    val timezone: String,
    val title: String? = null
)
