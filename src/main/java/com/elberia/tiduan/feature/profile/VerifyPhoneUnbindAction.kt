/*
 * Checks that the code has six characters, asks the repository to verify the unbind, then clears
 * the working flag, the error and any pending conflict.
 */
package com.elberia.tiduan.feature.profile

import kotlinx.coroutines.flow.update

internal suspend fun ProfileViewModel.verifyPhoneUnbindAction(code: String) {
    if (code.length != 6) {
        operationState.update { it.copy(errorMessage = "请输入 6 位验证码。") }
        return
    }
    authSessionRepository.verifyPhoneUnbind(code)
    operationState.update {
        it.copy(
            isPhoneWorking = false,
            errorMessage = null,
            phoneConflict = null
        )
    }
}
