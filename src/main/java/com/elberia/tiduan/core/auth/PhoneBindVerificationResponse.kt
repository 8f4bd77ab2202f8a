/*
 * Serializable verification result in which only status is required; phone, resolution token and
 * session default to null when absent from the payload.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class PhoneBindVerificationResponse(
    val phone: PhoneNumberView? = null,
    val resolutionToken: String? = null,
    val session: AuthSessionView? = null,
    val status: PhoneBindVerificationStatus,
)
