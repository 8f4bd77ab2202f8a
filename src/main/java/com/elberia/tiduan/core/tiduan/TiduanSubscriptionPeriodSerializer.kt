/*
 * Binds the four wire strings to period constants and passes unknown as the fallback value to
 * TiduanUnknownEnumSerializer; unknown itself has no wire string here.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TiduanSubscriptionPeriodSerializer : TiduanUnknownEnumSerializer<TiduanSubscriptionPeriod>(
    serialName = "TiduanSubscriptionPeriod",
    knownValues = mapOf(
        "month" to TiduanSubscriptionPeriod.month,
        "quarter" to TiduanSubscriptionPeriod.quarter,
        "year" to TiduanSubscriptionPeriod.year,
        "lifetime" to TiduanSubscriptionPeriod.lifetime
    ),
    unknown = TiduanSubscriptionPeriod.unknown
)
