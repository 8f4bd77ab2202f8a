/*
 * Serializable request for reporting a target; reason goes through a custom serializer, and
 * targetType defaults to an exercise record.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCreateReportInput(
    val detail: String? = null,
    @Serializable(with = TiduanReportReasonSerializer::class)
    val reason: TiduanReportReason,
    val targetId: String,
    val targetType: String = "tiduan_exercise_record"
)
