/*
 * Phone sign-in form state. The derived flags gate sending a code and signing in.
 */
package com.elberia.tiduan.feature.auth

import com.elberia.tiduan.core.auth.PhoneNumberNormalizer

data class PhoneSignInUiState(
    val code: String = "",
    val errorMessage: String? = null,
    val hasRequestedCode: Boolean = false,
    val isSendingCode: Boolean = false,
    val isSigningIn: Boolean = false,
    val phoneNumber: String = "",
    val resendAvailableAtEpochMillis: Long = 0L,
) {
    val canSendCode: Boolean
        get() = !isSendingCode && !isSigningIn && PhoneNumberNormalizer.normalize(phoneNumber) != null
    /**
     * Sign-in also needs a code of exactly six characters, checked by length only.
     */
    val canSignIn: Boolean
        get() = !isSendingCode && !isSigningIn && PhoneNumberNormalizer.normalize(phoneNumber) != null && code.length == 6

    /**
     * Before the first request a code can be sent at any time. Afterwards it can be sent only once
     * the resend time is reached: with resend at 1000 and now at 999, this gives false.
     */
    fun canRequestCodeNow(nowEpochMillis: Long = System.currentTimeMillis()): Boolean = !hasRequestedCode || resendAvailableAtEpochMillis <= nowEpochMillis
}
