/*
 * Holds a clip's start and end positions, both in milliseconds.
 */
package com.elberia.tiduan.feature.home

data class TiduanVideoUploadClipRange(
    val startMs: Long,
    val endMs: Long
)
