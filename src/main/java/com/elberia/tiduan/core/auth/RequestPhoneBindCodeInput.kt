/*
 * Serializable pair of phone number and purpose; both are plain strings, unchecked here.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class RequestPhoneBindCodeInput(
    val phoneNumber: String,
    val purpose: String
)
