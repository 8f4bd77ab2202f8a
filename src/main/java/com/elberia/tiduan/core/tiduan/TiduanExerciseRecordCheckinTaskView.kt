/*
 * Serializable check-in task record whose status goes through a custom serializer, while start and
 * end dates stay plain strings.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanExerciseRecordCheckinTaskView(
    val endDate: String,
    val id: String,
    val startDate: String,
    @Serializable(with = TiduanCheckInTaskStatusSerializer::class)
    val status: TiduanCheckInTaskStatus,
    val title: String,
)
