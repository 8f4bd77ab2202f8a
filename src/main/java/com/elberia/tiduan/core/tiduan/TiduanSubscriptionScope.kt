/*
 * Lists who owns a subscription, a user or a team, plus unknown.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanSubscriptionScopeSerializer::class)
enum class TiduanSubscriptionScope {
    user,
    team,

    unknown
}
