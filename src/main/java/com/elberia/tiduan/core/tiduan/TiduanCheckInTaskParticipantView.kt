/*
 * Serializable participant record with string timestamps, a nullable completion time and a nested
 * user view.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInTaskParticipantView(
    val completedAt: String?,
    val createdAt: String,
    val id: String,
    val updatedAt: String,
    val user: TiduanCheckInUserView,
)
