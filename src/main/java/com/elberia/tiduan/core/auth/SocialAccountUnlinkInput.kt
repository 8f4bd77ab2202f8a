/*
 * Serializable input naming a social account to unlink by account id and provider string.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class SocialAccountUnlinkInput(
    val accountId: String,
    val provider: String
)
