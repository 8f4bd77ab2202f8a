/*
 * Carries the fields needed to create a check-in plan as a kotlinx-serializable value, with three
 * enum fields encoded through custom serializers.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * When decoding, any property with a default may be absent and then takes its default, so status
 * falls back to active. Properties without defaults, such as endDate or teamId, must be present or
 * decoding fails.
 */
@Serializable
data class TiduanCreateCheckInPlanInput(
    val activeWeekdays: List<Int> = emptyList(),
    val endDate: String,
    val endReminderTime: String? = null,
    val name: String? = null,
    @Serializable(with = TiduanCheckInParticipantModeSerializer::class)
    val participantMode: TiduanCheckInParticipantMode,
    val participantUserIds: List<String> = emptyList(),
    @Serializable(with = TiduanCheckInPlanPeriodSerializer::class)
    val period: TiduanCheckInPlanPeriod,
    val projectId: String,
    val projectVariantId: String,
    val requiresMediaEvidence: Boolean,
    val startReminderTime: String? = null,
    @Serializable(with = TiduanCheckInPlanStatusSerializer::class)
    val status: TiduanCheckInPlanStatus = TiduanCheckInPlanStatus.active,
    val teamId: String,
    val timezone: String,
)
