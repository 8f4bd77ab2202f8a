/*
 * Holds the phone number for a sign-in code request, serializable with kotlinx.serialization.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class RequestPhoneSignInCodeInput(
    val phoneNumber: String
)
