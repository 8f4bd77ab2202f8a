/*
 * Merges privacy consent, mobile compatibility, auth session and the account-deletion restore
 * operation into one StateFlow of TiduanAppUiState. Public actions launch coroutines in
 * viewModelScope. Compatibility results and restore progress are written into private
 * MutableStateFlows that feed the combine, while consent and auth changes arrive through the
 * repositories' own flows. Once consent is accepted, loadAfterPrivacyConsent starts the config
 * refresh and session restore.
 */
package com.elberia.tiduan.feature.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.auth.AuthSessionRepository
import com.elberia.tiduan.core.config.MobileCompatibilityRepository
import com.elberia.tiduan.core.config.MobileCompatibilityState
import com.elberia.tiduan.feature.onboarding.PrivacyConsentRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class TiduanAppViewModel @Inject constructor(
    private val privacyConsentRepository: PrivacyConsentRepository,
    private val mobileCompatibilityRepository: MobileCompatibilityRepository,
    private val authSessionRepository: AuthSessionRepository,
) : ViewModel() {
    private val compatibilityState = MutableStateFlow(MobileCompatibilityState())
    private val operationState = MutableStateFlow(TiduanAppOperationState())
    /**
     * Makes loadAfterPrivacyConsent start its work at most once per ViewModel instance, because
     * nothing resets it.
     */
    private var hasLoadedAfterPrivacyConsent = false

    /**
     * Recomputed whenever any of the four sources emits. It stays shared for 5 seconds after the
     * last collector leaves, and holds the default TiduanAppUiState until the first combined value
     * arrives.
     */
    val uiState: StateFlow<TiduanAppUiState> = combine(
        privacyConsentRepository.hasAccepted,
        compatibilityState,
        authSessionRepository.state,
        operationState,
    ) { privacyAccepted, compatibility, authState, operation ->
        TiduanAppUiState(
            privacyConsentStatus = if (privacyAccepted) {
                PrivacyConsentStatus.Accepted
            } else {
                PrivacyConsentStatus.NotAccepted
            },
            mobileCompatibility = compatibility,
            authState = authState,
            isRestoringAccountDeletion = operation.isRestoringAccountDeletion,
            accountDeletionErrorMessage = operation.accountDeletionErrorMessage,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = TiduanAppUiState(),
    )

    fun acceptPrivacyConsent() {
        viewModelScope.launch {
            privacyConsentRepository.accept()
        }
    }

    fun loadAfterPrivacyConsent() {
        // Returns without setting the flag while consent is not yet accepted, so a later call
        // after acceptance still runs the load.
        if (hasLoadedAfterPrivacyConsent || !uiState.value.hasAcceptedPrivacy) return
        hasLoadedAfterPrivacyConsent = true
        refreshMobileConfig()
        restoreSession()
    }

    fun refreshMobileConfig() {
        viewModelScope.launch {
            compatibilityState.value = try {
                mobileCompatibilityRepository.refresh(3)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                // Any other failure keeps the last known compatibility state.
                compatibilityState.value
            }
        }
    }

    fun restoreSession() {
        viewModelScope.launch {
            authSessionRepository.restoreSession()
        }
    }

    fun signOut() {
        viewModelScope.launch {
            authSessionRepository.signOut()
        }
    }

    fun restoreAccountDeletion() {
        // A call made while a restore is in flight returns without doing anything.
        if (operationState.value.isRestoringAccountDeletion) return
        viewModelScope.launch {
            operationState.value = operationState.value.copy(
                isRestoringAccountDeletion = true,
                accountDeletionErrorMessage = null,
            )
            try {
                authSessionRepository.restoreAccountDeletion()
                // On success the default state clears both the busy flag and any earlier error.
                operationState.value = TiduanAppOperationState()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // On failure the busy flag is cleared and the exception message is shown, or the
                // fixed fallback text when the message is null or blank.
                operationState.value = TiduanAppOperationState(
                    accountDeletionErrorMessage = error.message
                        ?.takeIf { it.isNotBlank() }
                        ?: "账号恢复失败，请稍后重试。",
                )
            }
        }
    }
}
