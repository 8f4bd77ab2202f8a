/*
 * Check-in states of a member in a daily summary, read and written through a dedicated serializer.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanCheckInDailySummaryMemberStatusSerializer::class)
enum class TiduanCheckInDailySummaryMemberStatus {
    checked_in,
    not_checked_in,
    unknown,
}
