/*
 * Keeps one check-in landing-page token per user in a preferences DataStore. Reads and writes both
 * trim the user id and pass the token through TeamCheckInLandingPageToken.normalize, so only a
 * team-detail token or Home is ever returned or written.
 */
package com.elberia.tiduan.feature.teams

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

import com.elberia.tiduan.core.storage.TiduanPreferences

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.first

@Singleton
class TeamCheckInLandingPageRepository @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * Reads one snapshot of the preferences; a blank user id or a missing entry yields Home.
     */
    suspend fun load(userId: String): String {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isEmpty()) return TeamCheckInLandingPageToken.Home
        val preferences = dataStore.data.first()
        return TeamCheckInLandingPageToken.normalize(
            preferences[TiduanPreferences.checkInLandingPage(normalizedUserId)],
        )
    }

    suspend fun save(
        userId: String,
        token: String?,
    ) {
        val normalizedUserId = userId.trim()
        // A blank user id is ignored, so no entry is written for it.
        if (normalizedUserId.isEmpty()) return
        // A null or unrecognised token is saved as Home rather than removing the entry.
        dataStore.edit { preferences ->
            preferences[TiduanPreferences.checkInLandingPage(normalizedUserId)] =
                TeamCheckInLandingPageToken.normalize(token)
        }
    }
}
