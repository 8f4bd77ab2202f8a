/*
 * Serializable session record: its id, owning user id, and expiry kept as text.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthSession(
    val expiresAt: String,
    val id: String,
    val userId: String,
)
