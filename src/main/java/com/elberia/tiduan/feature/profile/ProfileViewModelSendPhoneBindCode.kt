/*
 * Normalizes a phone number, requests a binding code for it, then marks the code as requested.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.PhoneNumberNormalizer

import kotlinx.coroutines.flow.update

internal suspend fun ProfileViewModel.sendPhoneBindCode(phoneNumber: String) {
    val normalizedPhone = PhoneNumberNormalizer.normalize(phoneNumber)
    // An unusable number only sets an error and sends nothing.
    if (normalizedPhone == null) {
        operationState.update {
            it.copy(errorMessage = "请输入中国大陆手机号。")
        }
        return
    }
    authSessionRepository.sendPhoneBindCode(normalizedPhone)
    // The token grows by one per successful send, for example 0 to 1, so repeated sends still
    // change state.
    operationState.update {
        it.copy(
            errorMessage = null,
            phoneCodeRequested = true,
            phoneCodeRequestToken = it.phoneCodeRequestToken + 1,
        )
    }
}
