/*
 * Holds a current check-in task as a kotlinx.serialization data class, nesting creator,
 * participant, progress, project and variant views.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * Dates, reminder times and timezone stay plain strings, so decoding neither parses nor checks
 * them; source and status instead decode through the custom serializers named on those properties.
 */
@Serializable
data class TiduanCurrentCheckInTaskView(
    val creator: TiduanCheckInUserView,
    val currentUserParticipant: TiduanCheckInTaskParticipantView?,
    val endDate: String,
    val endReminderTime: String?,
    val id: String,
    val progress: TiduanCheckInTaskProgressView,
    val project: TiduanCheckInProjectSummaryView,
    val projectVariant: TiduanCheckInProjectVariantSummaryView,
    val requiresMediaEvidence: Boolean,
    @Serializable(with = TiduanCheckInTaskSourceSerializer::class)
    val source: TiduanCheckInTaskSource,
    val startDate: String,
    val startReminderTime: String?,
    @Serializable(with = TiduanCheckInTaskStatusSerializer::class)
    val status: TiduanCheckInTaskStatus,
    val timezone: String,
    val title: String,
)
