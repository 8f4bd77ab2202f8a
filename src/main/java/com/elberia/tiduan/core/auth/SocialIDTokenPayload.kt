/*
 * Serializable payload carrying a required token, a nullable nonce and optional user details.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class SocialIDTokenPayload(
    val nonce: String?,
    val token: String,
    val user: SocialIDTokenUserPayload? = null,
)
