package com.elberia.tiduan.feature.home

/**
 * Clip bounds in milliseconds; nothing here enforces startMs <= endMs.
 */
internal data class TiduanVideoUploadClipRange(
    val startMs: Long,
    val endMs: Long
)
