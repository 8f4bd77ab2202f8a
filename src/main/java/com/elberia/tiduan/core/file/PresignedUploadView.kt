/*
 * Serializable description of a presigned upload: bucket, URL, method, provider, expiry, optional
 * form fields and headers.
 */
package com.elberia.tiduan.core.file

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit fields, which then stays null, and headers, which then becomes an empty
 * map.
 */
@Serializable
data class PresignedUploadView(
    val bucket: String,
    val expiresAt: String,
    val fields: Map<String, String>? = null,
    val headers: Map<String, String> = emptyMap(),
    val method: String,
    val provider: String,
    val url: String,
)
