/*
 * Keeps a session cookie header and a phone-verification device id in EncryptedSharedPreferences
 * behind the SessionCredentialStore interface. Each value has its own load, save and clear
 * methods. Loads report blank values as null. Writes use apply, so memory updates at once and the
 * disk write follows later.
 */
package com.elberia.tiduan.core.session

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SecureSessionStore @Inject constructor(
    @ApplicationContext context: Context,
) : SessionCredentialStore {
    /**
     * Built once per singleton. Key names use deterministic AES256_SIV, so the same name finds the
     * same entry on each lookup. Values use AES256_GCM.
     */
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "tiduan-secure-session",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    override fun loadCookieHeader(): String? {
        // A stored empty or whitespace-only string counts as missing, so callers get either null
        // or a non-blank header.
        return preferences.getString(SessionCookieHeaderKey, null).takeIf { !it.isNullOrBlank() }
    }

    override fun saveCookieHeader(cookieHeader: String) {
        preferences.edit().putString(SessionCookieHeaderKey, cookieHeader).apply()
    }

    override fun clearCookieHeader() {
        preferences.edit().remove(SessionCookieHeaderKey).apply()
    }

    override fun loadPhoneVerificationDeviceId(): String? {
        return preferences.getString(PhoneVerificationDeviceIdKey, null).takeIf { !it.isNullOrBlank() }
    }

    override fun savePhoneVerificationDeviceId(deviceId: String) {
        preferences.edit().putString(PhoneVerificationDeviceIdKey, deviceId).apply()
    }

    override fun clearPhoneVerificationDeviceId() {
        preferences.edit().remove(PhoneVerificationDeviceIdKey).apply()
    }

    /**
     * Removes both entries in one editor and one apply. It is not on the interface, so only
     * holders of the concrete class can call it.
     */
    fun clear() {
        preferences.edit()
            .remove(SessionCookieHeaderKey)
            .remove(PhoneVerificationDeviceIdKey)
            .apply()
    }

    private companion object {
        const val SessionCookieHeaderKey = "sessionCookieHeader"

        const val PhoneVerificationDeviceIdKey = "phoneVerificationDeviceId"
    }
}
