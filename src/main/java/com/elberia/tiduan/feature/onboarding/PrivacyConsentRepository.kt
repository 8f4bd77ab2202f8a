/*
 * Keeps the user's privacy-consent acceptance in a preferences DataStore and exposes it as a flow.
 */
package com.elberia.tiduan.feature.onboarding

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.elberia.tiduan.core.storage.TiduanPreferences
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class PrivacyConsentRepository @Inject constructor(
    private val dataStore: DataStore<Preferences>
) {
    /**
     * An absent key reads as false, so a fresh install counts as not accepted.
     */
    val hasAccepted: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[TiduanPreferences.privacyConsentAccepted] ?: false
    }

    /**
     * Only ever sets true, and hasAccepted collectors then receive the new value.
     */
    suspend fun accept() {
        dataStore.edit { preferences ->
            preferences[TiduanPreferences.privacyConsentAccepted] = true
        }
    }
}
