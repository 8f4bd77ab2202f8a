/*
 * Reports cached raw-video and cover-image byte counts, and their total.
 */
package com.elberia.tiduan.core.cache

data class TiduanCacheSummary(
    val rawVideoBytes: Long = 0,
    val coverImageBytes: Long = 0,
) {
    val totalBytes: Long
        get() = rawVideoBytes + coverImageBytes
}
