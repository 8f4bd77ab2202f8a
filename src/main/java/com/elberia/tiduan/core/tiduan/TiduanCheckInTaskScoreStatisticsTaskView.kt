/*
 * Carries one check-in task's id, title, start and end dates and status as serializable data, with
 * the status encoded by TiduanCheckInTaskStatusSerializer.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInTaskScoreStatisticsTaskView(
    val endDate: String,
    val id: String,
    val startDate: String,
    @Serializable(with = TiduanCheckInTaskStatusSerializer::class)
    val status: TiduanCheckInTaskStatus,
    val title: String,
)
