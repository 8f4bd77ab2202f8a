/*
 * Describes a media file by its id and URL, with metadata defaulting to FileMetadata().
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.FileMetadata

data class ProfileRecordResolvedMedia(
    val fileId: String,
    val metadata: FileMetadata = FileMetadata(),
    val url: String,
)
