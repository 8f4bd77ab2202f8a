/*
 * Serializable payload carrying a file's name, integer size, type, MIME type and declared purpose.
 */
package com.elberia.tiduan.core.file

import kotlinx.serialization.Serializable

@Serializable
data class CreateFileUploadIntentInput(
    val fileName: String,
    val fileSize: Int,
    val fileType: String,
    val mimeType: String,
    val purpose: String,
)
