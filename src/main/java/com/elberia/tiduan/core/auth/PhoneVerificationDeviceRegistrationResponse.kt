/*
 * Serializable one-field record holding a device id; decoding fails if deviceId is absent.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class PhoneVerificationDeviceRegistrationResponse(
    val deviceId: String
)
