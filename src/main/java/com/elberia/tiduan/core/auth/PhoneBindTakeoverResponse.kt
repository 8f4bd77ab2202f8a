/*
 * Serializable response that pairs an auth session view with a plain status string.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class PhoneBindTakeoverResponse(
    val session: AuthSessionView,
    val status: String,
)
