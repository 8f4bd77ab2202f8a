/*
 * Normalizes the retention days, stores that value, then cleans raw videos expired under the same
 * value.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.cache.TiduanCachePreferences

internal suspend fun ProfileViewModel.setRawVideoRetentionDays(days: Int) {
    val normalizedDays = TiduanCachePreferences.normalizedRawVideoRetentionDays(days)
    cachePreferencesRepository.setRawVideoRetentionDays(normalizedDays)
    cleanExpiredRawVideos(normalizedDays)
}
