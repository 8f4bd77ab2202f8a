/*
 * Builds the pricing authority serializer on TiduanUnknownEnumSerializer, with a serial name and a
 * string-to-value table.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

/**
 * Only server and provider have strings in knownValues, and unknown is given solely as
 * unknownValue.
 */
object TiduanSubscriptionPricingAuthoritySerializer : TiduanUnknownEnumSerializer<TiduanSubscriptionPricingAuthority>(
    serialName = "TiduanSubscriptionPricingAuthority",
    knownValues = mapOf(
        "server" to TiduanSubscriptionPricingAuthority.server,
        "provider" to TiduanSubscriptionPricingAuthority.provider
    ),
    unknownValue = TiduanSubscriptionPricingAuthority.unknown
)
