/*
 * Pairs a saved recording file with its ref relative to filesDir.
 */
package com.elberia.tiduan.core.cache

import java.io.File

data class TiduanSavedLocalRecording(
    val file: File,
    val rawVideoLocalRef: String,
)
