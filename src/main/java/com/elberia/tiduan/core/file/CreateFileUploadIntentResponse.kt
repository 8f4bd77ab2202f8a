/*
 * Serializable response pairing a FileView with its PresignedUploadView in one object.
 */
package com.elberia.tiduan.core.file

import kotlinx.serialization.Serializable

@Serializable
data class CreateFileUploadIntentResponse(
    val file: FileView,
    val upload: PresignedUploadView,
)
