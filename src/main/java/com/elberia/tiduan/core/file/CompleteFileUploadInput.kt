/*
 * Serializable input carrying an optional etag and arbitrary JSON metadata, both null when
 * omitted.
 */
package com.elberia.tiduan.core.file

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CompleteFileUploadInput(
    val etag: String? = null,
    val metadata: JsonObject? = null
)
