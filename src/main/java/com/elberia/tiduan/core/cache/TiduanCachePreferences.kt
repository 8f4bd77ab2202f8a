/*
 * Restricts raw video retention to five fixed day counts, mapping null or any other value to 30
 * days.
 */
package com.elberia.tiduan.core.cache

object TiduanCachePreferences {
    const val defaultRawVideoRetentionDays = 30
    val allowedRawVideoRetentionDays = listOf(3, 7, 15, 30, 60)

    fun normalizedRawVideoRetentionDays(value: Int?): Int {
        return value?.takeIf { it in allowedRawVideoRetentionDays } ?: defaultRawVideoRetentionDays
    }
}
