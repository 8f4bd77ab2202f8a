/*
 * Pairs an avatar's file ID with its URL; either may be null, and this type is not serializable.
 */
package com.elberia.tiduan.core.auth

data class AuthAvatarImageSource(
    val avatarFileId: String?,
    val avatarUrl: String?,
)
