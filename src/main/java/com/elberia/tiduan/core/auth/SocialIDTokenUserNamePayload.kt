/*
 * Serializable pair of first and last name; either part may be null.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class SocialIDTokenUserNamePayload(
    val firstName: String?,
    val lastName: String?,
)
