/*
 * Contract for storing, reading and clearing a session cookie header and a phone-verification
 * device id, each on its own.
 */
package com.elberia.tiduan.core.session

interface SessionCredentialStore {
    fun loadCookieHeader(): String?

    fun saveCookieHeader(cookieHeader: String)

    fun clearCookieHeader()

    fun loadPhoneVerificationDeviceId(): String?

    fun savePhoneVerificationDeviceId(deviceId: String)

    fun clearPhoneVerificationDeviceId()
}
