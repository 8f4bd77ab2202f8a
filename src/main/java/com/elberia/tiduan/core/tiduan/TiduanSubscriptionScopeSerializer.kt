/*
 * Decodes the wire strings "user" and "team" to TiduanSubscriptionScope, and gives the base
 * serializer unknown, which has no wire string, as the fallback.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TiduanSubscriptionScopeSerializer : TiduanUnknownEnumSerializer<TiduanSubscriptionScope>(
    serialName = "TiduanSubscriptionScope",
    values = mapOf(
        "user" to TiduanSubscriptionScope.user,
        "team" to TiduanSubscriptionScope.team,
    ),
    unknown = TiduanSubscriptionScope.unknown
)
