/*
 * Serializable view of a linked account's profile, in which every field may be null.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthLinkedAccountProfileView(
    val avatarUrl: String?,
    val displayName: String?,
    val externalIdMasked: String?,
)
