/*
 * Decodes member check-in status by matching wire strings to enum constants through the shared
 * unknown-enum serializer.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

/**
 * Only checked_in and not_checked_in are mapped; unknown is passed as the fallback and has no wire
 * string of its own.
 */
object TiduanCheckInDailySummaryMemberStatusSerializer :
    TiduanUnknownEnumSerializer<TiduanCheckInDailySummaryMemberStatus>(
        serialName = "TiduanCheckInDailySummaryMemberStatus",
        fromWire = mapOf(
            "checked_in" to TiduanCheckInDailySummaryMemberStatus.checked_in,
            "not_checked_in" to TiduanCheckInDailySummaryMemberStatus.not_checked_in,
        ),
        fallback = TiduanCheckInDailySummaryMemberStatus.unknown,
    )
