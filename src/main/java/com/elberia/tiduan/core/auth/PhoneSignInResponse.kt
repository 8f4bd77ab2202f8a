/*
 * Serializable phone sign-in response whose only field is the resulting AuthSessionView.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class PhoneSignInResponse(
    val session: AuthSessionView,
)
