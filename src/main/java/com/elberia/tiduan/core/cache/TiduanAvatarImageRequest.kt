/*
 * Wraps a trimmed, non-blank avatar URL in a Coil request, else returns null, and applies one key
 * to memory, disk and placeholder caches, keyed by file id when present.
 */
package com.elberia.tiduan.core.cache

import android.content.Context

import coil3.request.ImageRequest

fun tiduanAvatarImageRequest(
    context: Context,
    avatarFileId: String?,
    remoteUrl: String?,
): ImageRequest? {
    val url = remoteUrl?.trim()?.takeIf { it.isNotEmpty() }
    if (url == null) return null
    val cacheKey = tiduanAvatarImageCacheKey(avatarFileId, url)
    return ImageRequest.Builder(context).apply {
        data(url)
        if (cacheKey != null) {
            memoryCacheKey(cacheKey)
            diskCacheKey(cacheKey)
            placeholderMemoryCacheKey(cacheKey)
        }
    }.build()
}
