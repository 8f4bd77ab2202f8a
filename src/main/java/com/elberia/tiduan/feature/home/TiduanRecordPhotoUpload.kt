/*
 * Pairs a file name with JPEG bytes for one photo upload.
 */
package com.elberia.tiduan.feature.home

data class TiduanRecordPhotoUpload(
    val fileName: String,
    val jpegData: ByteArray,
)
