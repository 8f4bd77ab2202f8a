/*
 * Serializable participant totals, split into scored and unscored counts, plus a flag for showing
 * x-axis avatars.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInTaskScoreStatisticsSummaryView(
    val participantCount: Int,
    val scoredParticipantCount: Int,
    val shouldShowXAxisAvatars: Boolean,
    val unscoredParticipantCount: Int
)
