/*
 * Profile cache state whose defaults mean not loaded, not working, no error, a 30-day retention
 * and a default summary.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.cache.TiduanCacheSummary

data class ProfileCacheState(
    val errorMessage: String? = null,
    val isLoaded: Boolean = false,
    val isWorking: Boolean = false,
    val retentionDays: Int = 30,
    val summary: TiduanCacheSummary = TiduanCacheSummary()
)
