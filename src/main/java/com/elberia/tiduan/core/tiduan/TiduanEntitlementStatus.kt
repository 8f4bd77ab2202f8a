/*
 * Entitlement states, serialized by TiduanEntitlementStatusSerializer, not the default enum
 * encoding.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanEntitlementStatusSerializer::class)
enum class TiduanEntitlementStatus {
    active,
    expired,
    revoked,
    /**
     * No wire string maps here; the serializer takes it as its fallback.
     */
    unknown,
}
