/*
 * Maps the "ios" and "android" strings onto platform values, with unknown as the fallback value.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

/**
 * unknown is left out of knownValues and passed as unknownValue instead.
 */
object TiduanSubscriptionPlatformSerializer : TiduanUnknownEnumSerializer<TiduanSubscriptionPlatform>(
    serialName = "TiduanSubscriptionPlatform",
    knownValues = mapOf("ios" to TiduanSubscriptionPlatform.ios, "android" to TiduanSubscriptionPlatform.android),
    unknownValue = TiduanSubscriptionPlatform.unknown,
)
