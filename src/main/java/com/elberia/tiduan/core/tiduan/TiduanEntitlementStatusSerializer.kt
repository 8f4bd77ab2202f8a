/*
 * Configures the shared unknown-enum serializer for entitlement status with a serial name, a
 * string-to-constant map and a fallback.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

/**
 * The map covers three constants; unknown is left out and given only as the last argument.
 */
object TiduanEntitlementStatusSerializer : TiduanUnknownEnumSerializer<TiduanEntitlementStatus>(
    "TiduanEntitlementStatus",
    mapOf(
        "active" to TiduanEntitlementStatus.active,
        "expired" to TiduanEntitlementStatus.expired,
        "revoked" to TiduanEntitlementStatus.revoked,
    ),
    TiduanEntitlementStatus.unknown,
)
