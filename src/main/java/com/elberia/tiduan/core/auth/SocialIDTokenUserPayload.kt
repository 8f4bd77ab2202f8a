/*
 * Serializable holder for a nullable email and a nullable nested name payload.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class SocialIDTokenUserPayload(
    val email: String?,
    val name: SocialIDTokenUserNamePayload?,
)
