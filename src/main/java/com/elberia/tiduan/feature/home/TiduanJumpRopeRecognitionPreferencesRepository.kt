/*
 * Stores the jump-rope recognition sensitivity in a preferences DataStore as its wire name, and
 * reads it back as a flow that maps each stored snapshot to a sensitivity through fromWireName.
 */
package com.elberia.tiduan.feature.home

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSensitivity
import com.elberia.tiduan.core.storage.TiduanPreferences

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TiduanJumpRopeRecognitionPreferencesRepository @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * The flow emits again whenever the stored preferences change. When the key has never been
     * written, the lookup passes null to fromWireName.
     */
    val sensitivity: Flow<TiduanJumpRopeRecognitionSensitivity> = dataStore.data.map { preferences ->
        TiduanJumpRopeRecognitionSensitivity.fromWireName(preferences[TiduanPreferences.jumpRopeRecognitionSensitivity])
    }

    suspend fun setSensitivity(sensitivity: TiduanJumpRopeRecognitionSensitivity) {
        dataStore.edit { preferences ->
            preferences[TiduanPreferences.jumpRopeRecognitionSensitivity] = sensitivity.wireName
        }
    }
}
