/*
 * Derives avatar cache keys: a trimmed non-blank file id is used directly, otherwise a trimmed URL
 * is SHA-256 hashed into 64 lowercase hex characters; blank or null on both sides gives null.
 */
package com.elberia.tiduan.core.cache

import java.security.MessageDigest

fun tiduanAvatarImageCacheKey(avatarFileId: String?, remoteUrl: String?): String? {
    normalizedAvatarCacheKeyPart(avatarFileId)?.let { fileId ->
        return "avatar-file-$fileId"
    }
    return normalizedAvatarCacheKeyPart(remoteUrl)?.let { url ->
        "avatar-url-${url.sha256Hex()}"
    }
}

private fun normalizedAvatarCacheKeyPart(value: String?): String? {
    return value?.trim()?.takeIf { it.isNotEmpty() }
}

private fun String.sha256Hex(): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { byte -> "%02x".format(byte) }
}
