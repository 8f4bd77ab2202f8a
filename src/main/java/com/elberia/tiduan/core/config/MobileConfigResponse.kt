/*
 * Serializable mobile config payload with version policies for each platform, feature flags,
 * contract version and server time.
 */
package com.elberia.tiduan.core.config

import kotlinx.serialization.Serializable

@Serializable
data class MobileConfigResponse(
    val android: MobilePlatformVersionPolicy,
    val apiContractVersion: Int,
    val featureFlags: Map<String, Boolean>,
    val ios: MobilePlatformVersionPolicy,
    val serverTime: String
)
