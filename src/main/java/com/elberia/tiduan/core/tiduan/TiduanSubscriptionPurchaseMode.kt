/*
 * Subscription purchase modes, read from and written to JSON by a custom serializer.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanSubscriptionPurchaseModeSerializer::class)
enum class TiduanSubscriptionPurchaseMode {
    autoRenewable,
    fixedDuration,
    nonConsumable,
    unknown
}
