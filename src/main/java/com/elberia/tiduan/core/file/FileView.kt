/*
 * Serializable record holding a file's type, id, MIME type, purpose, status and free-form JSON
 * metadata.
 */
package com.elberia.tiduan.core.file

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Metadata defaults to an empty JSON object, so input may omit it when decoding.
 */
@Serializable
data class FileView(
    val fileType: String,
    val id: String,
    val metadata: JsonObject = JsonObject(emptyMap()),
    val mimeType: String,
    val purpose: String,
    val status: String
)
