/*
 * Holds one check-in plan as a kotlinx.serialization value, keeping its dates, times and timezone
 * as raw strings and nesting the creator, team, project and variant views.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * Participant mode, period and status are encoded by their own named serializers instead of the
 * default ones; only the two reminder times are nullable.
 */
@Serializable
data class TiduanCheckInPlanView(
    val activeWeekdays: List<Int>,
    val createdAt: String,
    val creator: TiduanCheckInUserView,
    val endDate: String,
    val endReminderTime: String?,
    val generatedTaskCount: Int,
    val id: String,
    val name: String,
    @Serializable(with = TiduanCheckInParticipantModeSerializer::class)
    val participantMode: TiduanCheckInParticipantMode,
    val participantUserIds: List<String>,
    @Serializable(with = TiduanCheckInPlanPeriodSerializer::class)
    val period: TiduanCheckInPlanPeriod,
    val project: TiduanCheckInProjectSummaryView,
    val projectVariant: TiduanCheckInProjectVariantSummaryView,
    val requiresMediaEvidence: Boolean,
    val selectedParticipantCount: Int,
    val startReminderTime: String?,
    @Serializable(with = TiduanCheckInPlanStatusSerializer::class)
    val status: TiduanCheckInPlanStatus,
    val team: TiduanCheckInTeamView,
    val timezone: String,
    val updatedAt: String,
)
