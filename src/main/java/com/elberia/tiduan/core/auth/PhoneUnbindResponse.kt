/*
 * Serializable phone-unbind response holding an AuthSessionView together with a plain status
 * string.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class PhoneUnbindResponse(
    val session: AuthSessionView,
    val status: String,
)
