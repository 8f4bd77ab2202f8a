/*
 * Immutable snapshot of app-level state covering account deletion, privacy consent, mobile
 * compatibility and the auth session; the defaults start consent at Loading and auth at Checking.
 */
package com.elberia.tiduan.feature.app

import com.elberia.tiduan.core.auth.AuthSessionState
import com.elberia.tiduan.core.config.MobileCompatibilityState

data class TiduanAppUiState(
    val accountDeletionErrorMessage: String? = null,
    val privacyConsentStatus: PrivacyConsentStatus = PrivacyConsentStatus.Loading,
    val isRestoringAccountDeletion: Boolean = false,
    val mobileCompatibility: MobileCompatibilityState = MobileCompatibilityState(),
    val authState: AuthSessionState = AuthSessionState.Checking,
) {
    /**
     * Both Loading and NotAccepted give false, so consent still being fetched counts as not
     * accepted.
     */
    val hasAcceptedPrivacy: Boolean
        get() = privacyConsentStatus == PrivacyConsentStatus.Accepted
}
