/*
 * Checks the phone number and code, then asks the repository to verify the bind and records the
 * result in operationState: a bound result clears the phone flow, a conflict stores its details,
 * and any other outcome sets an error.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.PhoneBindVerificationStatus
import com.elberia.tiduan.core.auth.PhoneNumberNormalizer
import kotlinx.coroutines.flow.update

internal suspend fun ProfileViewModel.verifyPhoneBindAction(phoneInput: String, code: String) {
    val phoneNumber = PhoneNumberNormalizer.normalize(phoneInput)
    // Null means the input could not be normalized, so the repository is not called.
    if (phoneNumber == null) {
        operationState.update { it.copy(errorMessage = "请输入中国大陆手机号。") }
        return
    }
    if (code.length != 6) {
        operationState.update { it.copy(errorMessage = "请输入 6 位验证码。") }
        return
    }
    val response = authSessionRepository.verifyPhoneBind(phoneNumber, code)
    when (response.status) {
        PhoneBindVerificationStatus.bound -> operationState.update {
            it.copy(
                isPhoneWorking = false,
                errorMessage = null,
                phoneConflict = null
            )
        }
        PhoneBindVerificationStatus.conflict -> {
            val phone = response.phone
            val resolutionToken = response.resolutionToken
            // A conflict response without a phone or a resolutionToken cannot build a
            // PhoneBindConflict, so it is reported as a failure.
            if (phone == null || resolutionToken == null) {
                operationState.update { it.copy(errorMessage = "手机号绑定失败。") }
            } else {
                operationState.update {
                    it.copy(phoneConflict = PhoneBindConflict(phone, resolutionToken))
                }
            }
        }
        PhoneBindVerificationStatus.unknown ->
            operationState.update { it.copy(errorMessage = "手机号绑定失败。") }
    }
}
