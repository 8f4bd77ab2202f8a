/*
 * Holds the values for changing one check-in plan, tied to a team through planId and teamId, as a
 * single kotlinx.serialization payload.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding, and status then falls back to active;
 * required ones such as endDate, planId and timezone make decoding fail if missing.
 */
@Serializable
data class TiduanUpdateCheckInPlanInput(
    val activeWeekdays:List<Int> = emptyList(),
    val endDate:String,
    val endReminderTime:String? = null,
    val name:String? = null,
    @Serializable(with = TiduanCheckInParticipantModeSerializer::class)
    val participantMode:TiduanCheckInParticipantMode,
    val participantUserIds:List<String> = emptyList(),
    @Serializable(with = TiduanCheckInPlanPeriodSerializer::class)
    val period:TiduanCheckInPlanPeriod,
    val planId:String,
    val requiresMediaEvidence:Boolean,
    val startReminderTime:String? = null,
    @Serializable(with = TiduanCheckInPlanStatusSerializer::class)
    val status:TiduanCheckInPlanStatus = TiduanCheckInPlanStatus.active,
    val teamId:String,
    val timezone:String
)
