/*
 * Supplies TiduanUnknownEnumSerializer with the table from snake_case wire strings to
 * TiduanSubscriptionPurchaseMode values, and names unknown as the fallback value, which has no
 * wire string of its own.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TiduanSubscriptionPurchaseModeSerializer : TiduanUnknownEnumSerializer<TiduanSubscriptionPurchaseMode>(
    serialName = "TiduanSubscriptionPurchaseMode",
    values = mapOf(
        "auto_renewable" to TiduanSubscriptionPurchaseMode.autoRenewable,
        "fixed_duration" to TiduanSubscriptionPurchaseMode.fixedDuration,
        "non_consumable" to TiduanSubscriptionPurchaseMode.nonConsumable,
    ),
    unknown = TiduanSubscriptionPurchaseMode.unknown
)
