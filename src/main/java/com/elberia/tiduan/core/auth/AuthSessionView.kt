/*
 * Serializable pairing of a session with its user, wrapped by the session-carrying auth states.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthSessionView(
    val session: AuthSession,
    val user: AuthUser,
)
