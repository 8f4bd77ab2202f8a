/*
 * Signs out through the repository; if that throws, it clears isSigningOut and stores a
 * user-facing error.
 */
package com.elberia.tiduan.feature.profile

import kotlinx.coroutines.flow.update

internal suspend fun ProfileViewModel.signOutAction() {
    runCatching { authSessionRepository.signOut() }
        .onFailure { e -> operationState.update { it.copy(isSigningOut = false, errorMessage = userFacingMessage(e)) } }
}
