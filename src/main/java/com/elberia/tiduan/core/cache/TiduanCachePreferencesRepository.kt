/*
 * Persists the raw video retention setting in a Preferences DataStore. Reads come through a flow
 * that normalizes each emitted value, so a missing or unlisted stored number surfaces as 30.
 * Writes normalize before saving, so an unsupported value such as 10 is stored as 30.
 */
package com.elberia.tiduan.core.cache

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

import com.elberia.tiduan.core.storage.TiduanPreferences

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class TiduanCachePreferencesRepository @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) {
    val rawVideoRetentionDays: Flow<Int> = dataStore.data.map { preferences ->
        TiduanCachePreferences.normalizedRawVideoRetentionDays(preferences[TiduanPreferences.rawVideoRetentionDays])
    }

    suspend fun setRawVideoRetentionDays(days: Int) {
        val normalized = TiduanCachePreferences.normalizedRawVideoRetentionDays(days)
        dataStore.edit { preferences ->
            preferences[TiduanPreferences.rawVideoRetentionDays] = normalized
        }
    }
}
