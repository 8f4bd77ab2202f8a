/*
 * Serializable record of a linked account: provider, id, unlink flag, and nullable email, phone
 * and profile.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthLinkedAccountView(
    val canUnlink: Boolean,
    val email: String?,
    val emailVerified: Boolean?,
    val id: String,
    val phone: PhoneNumberView?,
    val profile: AuthLinkedAccountProfileView?,
    val provider: String,
)
