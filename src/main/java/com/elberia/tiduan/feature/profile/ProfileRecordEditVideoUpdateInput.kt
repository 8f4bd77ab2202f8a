/*
 * Bundles a video file, its name, MIME type, raw JSON metadata and JPEG cover bytes.
 */
package com.elberia.tiduan.feature.profile

import java.io.File
import kotlinx.serialization.json.JsonObject

/**
 * Generated equals and hashCode compare coverJpegData by array identity, not by content.
 */
data class ProfileRecordEditVideoUpdateInput(
    val coverJpegData: ByteArray,
    val fileName: String,
    val mimeType: String,
    val rawVideoMetadata: JsonObject,
    val videoFile: File,
)
