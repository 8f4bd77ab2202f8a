/*
 * Serializable record where only fileId and status are required; url, expiresAt and the FileView
 * default to null.
 */
package com.elberia.tiduan.core.file

import kotlinx.serialization.Serializable

@Serializable
data class BatchResolvedFileView(
    val expiresAt: String? = null,
    val file: FileView? = null,
    val fileId: String,
    val status: String,
    val url: String? = null
)
