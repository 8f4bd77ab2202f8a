/*
 * Holds the current user's report on an exercise record; reason decodes through
 * TiduanReportReasonSerializer, and a missing detail key decodes to null.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanExerciseRecordCurrentUserReportView(
    val createdAt: String,
    val detail: String? = null,
    val id: String,
    @Serializable(with = TiduanReportReasonSerializer::class)
    val reason: TiduanReportReason,
    val status: String,
    val updatedAt: String,
)
