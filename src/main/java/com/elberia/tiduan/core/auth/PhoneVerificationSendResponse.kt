/*
 * Serializable challenge record whose expiry and resend times stay unparsed strings, so callers
 * must parse them.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class PhoneVerificationSendResponse(
    val challengeId: String,
    val dailyRemaining: Int,
    val expiresAt: String,
    val resendAvailableAt: String
)
