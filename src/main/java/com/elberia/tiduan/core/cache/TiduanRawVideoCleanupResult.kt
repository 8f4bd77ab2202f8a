/*
 * Tallies bytes and files removed by raw-video cleanup; adding sums two tallies field by field so
 * results from several passes combine.
 */
package com.elberia.tiduan.core.cache

data class TiduanRawVideoCleanupResult(
    val deletedBytes: Long = 0,
    val deletedFileCount: Int = 0,
) {
    fun adding(other: TiduanRawVideoCleanupResult): TiduanRawVideoCleanupResult =
        TiduanRawVideoCleanupResult(
            deletedBytes = deletedBytes + other.deletedBytes,
            deletedFileCount = deletedFileCount + other.deletedFileCount,
        )
}
