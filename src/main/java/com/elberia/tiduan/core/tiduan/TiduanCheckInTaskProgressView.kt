/*
 * Serializable pair of integer counts: all participants and those counted as completed.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInTaskProgressView(
    val completedParticipantCount: Int,
    val participantCount: Int,
)
