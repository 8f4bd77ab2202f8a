/*
 * Serializable result of an avatar upload, holding the avatar URL and a file id.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class AvatarUploadResponse(
    val avatarUrl: String,
    val fileId: String
)
