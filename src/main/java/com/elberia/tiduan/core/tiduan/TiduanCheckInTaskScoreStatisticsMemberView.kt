/*
 * Serializable record for one member's check-in score statistics entry, whose score may be null.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * No property has a default, so by default decoding needs every key.
 */
@Serializable
data class TiduanCheckInTaskScoreStatisticsMemberView(
	val member: TiduanCheckInTaskScoreStatisticsMemberProfileView,
	val orderIndex: Int,
	val participantId: String,
	val score: TiduanCheckInTaskScoreStatisticsScoreView?,
	val user: TiduanCheckInTaskScoreStatisticsUserView,
)
