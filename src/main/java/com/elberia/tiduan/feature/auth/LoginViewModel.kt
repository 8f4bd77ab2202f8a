/*
 * Drives the login screen's sign-in through WeChat or Apple and publishes progress and errors
 * through uiState. Each public entry point claims the single signing-in slot in the UI state,
 * launches a coroutine in viewModelScope and runs a private perform function. That function gets
 * authorization from the platform launcher, checks the returned credentials and hands them to the
 * session repository. Every result, including thrown errors other than cancellation, is folded
 * into a private sealed outcome, which the entry point turns back into UI state by clearing the
 * provider and setting or clearing errorMessage. Thrown errors become fixed user-facing messages
 * by matching on their text.
 */
package com.elberia.tiduan.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.apple.AppleAuthLauncher
import com.elberia.tiduan.core.apple.AppleAuthorizationResult
import com.elberia.tiduan.core.auth.AuthSessionRepository
import com.elberia.tiduan.core.network.TiduanApiError
import com.elberia.tiduan.core.wechat.WeChatAuthLauncher
import com.elberia.tiduan.core.wechat.WeChatAuthorizationResult
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authSessionRepository: AuthSessionRepository,
    private val appleAuthLauncher: AppleAuthLauncher,
    private val weChatAuthLauncher: WeChatAuthLauncher
) : ViewModel() {
    /**
     * Only this class writes the state; the UI reads it through the read-only uiState view.
     */
    private val mutableUiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = mutableUiState.asStateFlow()

    fun signInWithWeChat() {
        // Set only when this call's update moves the state into signing-in, so a second tap while
        // isSigningIn is true returns without starting another flow.
        var started = false
        mutableUiState.update { current ->
            if (current.isSigningIn) {
                current
            } else {
                started = true
                current.copy(
                    errorMessage = null,
                    signingInProvider = LoginProvider.WeChat
                )
            }
        }
        if (!started) {
            return
        }

        viewModelScope.launch {
            try {
                // performWeChatSignIn turns every failure except cancellation into Failed, so this
                // when only has to map three outcomes onto the state.
                when (val signInOutcome = performWeChatSignIn()) {
                    // A user cancel clears any error just as success does, so the screen shows no
                    // message after backing out of WeChat.
                    WeChatSignInOutcome.Cancelled,
                    WeChatSignInOutcome.Success -> {
                        mutableUiState.update { current ->
                            current.copy(
                                errorMessage = null,
                                signingInProvider = null
                            )
                        }
                    }

                    is WeChatSignInOutcome.Failed -> {
                        mutableUiState.update { current ->
                            current.copy(
                                errorMessage = signInOutcome.message,
                                signingInProvider = null
                            )
                        }
                    }
                }
            } catch (cancellationException: CancellationException) {
                mutableUiState.update { current ->
                    current.copy(signingInProvider = null)
                }
                throw cancellationException
            }
        }
    }

    fun signInWithApple() {
        // Same single-flight guard as signInWithWeChat, with Apple recorded as the provider.
        var started = false
        mutableUiState.update { current ->
            if (current.isSigningIn) {
                current
            } else {
                started = true
                current.copy(
                    errorMessage = null,
                    signingInProvider = LoginProvider.Apple
                )
            }
        }
        if (!started) {
            return
        }

        viewModelScope.launch {
            try {
                when (val signInOutcome = performAppleSignIn()) {
                    AppleSignInOutcome.Cancelled,
                    AppleSignInOutcome.Success -> {
                        mutableUiState.update { current ->
                            current.copy(
                                errorMessage = null,
                                signingInProvider = null
                            )
                        }
                    }

                    is AppleSignInOutcome.Failed -> {
                        mutableUiState.update { current ->
                            current.copy(
                                errorMessage = signInOutcome.message,
                                signingInProvider = null
                            )
                        }
                    }
                }
            } catch (cancellationException: CancellationException) {
                mutableUiState.update { current ->
                    current.copy(signingInProvider = null)
                }
                throw cancellationException
            }
        }
    }

    private suspend fun performWeChatSignIn(): WeChatSignInOutcome {
        return try {
            // The repository issues the state value first; the launcher carries it through WeChat,
            // and it is compared again when the callback returns.
            val authState = authSessionRepository.requestWeChatAuthState()
            when (val authorizationResult = weChatAuthLauncher.authorize(authState)) {
                WeChatAuthorizationResult.Cancelled -> WeChatSignInOutcome.Cancelled
                // Each non-success authorization result is turned into a user message by
                // toFailureOutcome.
                WeChatAuthorizationResult.MissingAppId,
                WeChatAuthorizationResult.SendRequestFailed,
                WeChatAuthorizationResult.WeChatNotInstalled -> authorizationResult.toFailureOutcome()
                is WeChatAuthorizationResult.CallbackError -> authorizationResult.toFailureOutcome()
                is WeChatAuthorizationResult.ConfigurationError -> authorizationResult.toFailureOutcome()
                is WeChatAuthorizationResult.Success -> {
                    // Guards against a stale or mismatched callback: if the repository issued
                    // state "abc" and the callback returns "xyz", or the code is blank, this
                    // yields Failed(InvalidWeChatAuthMessage) and the repository is not called.
                    if (authorizationResult.state != authState.state || authorizationResult.code.isBlank()) {
                        WeChatSignInOutcome.Failed(InvalidWeChatAuthMessage)
                    } else {
                        authSessionRepository.signInWithWeChat(
                            code = authorizationResult.code,
                            state = authState.state
                        )
                        WeChatSignInOutcome.Success
                    }
                }
            }
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (throwable: Throwable) {
            // Covers errors from the state request, the launcher and the repository sign-in alike.
            WeChatSignInOutcome.Failed(throwable.toWeChatErrorMessage())
        }
    }

    private suspend fun performAppleSignIn(): AppleSignInOutcome {
        return try {
            when (val authorizationResult = appleAuthLauncher.authorize()) {
                AppleAuthorizationResult.Cancelled -> AppleSignInOutcome.Cancelled
                AppleAuthorizationResult.MissingConfiguration -> AppleSignInOutcome.Failed(
                    AppleConfigurationErrorMessage
                )
                is AppleAuthorizationResult.Failed -> {
                    // A blank message from the launcher falls back to AppleCredentialErrorMessage,
                    // so the user never sees an empty error.
                    AppleSignInOutcome.Failed(
                        authorizationResult.message.ifBlank { AppleCredentialErrorMessage }
                    )
                }

                is AppleAuthorizationResult.Success -> {
                    // Both the authorization code and the id token must be non-blank before the
                    // repository is called; nonce and user are passed on without checks.
                    if (
                        authorizationResult.authorizationCode.isBlank() ||
                        authorizationResult.idToken.isBlank()
                    ) {
                        AppleSignInOutcome.Failed(AppleCredentialErrorMessage)
                    } else {
                        authSessionRepository.signInWithAppleAuthorizationCode(
                            code = authorizationResult.authorizationCode,
                            token = authorizationResult.idToken,
                            nonce = authorizationResult.nonce,
                            user = authorizationResult.user
                        )
                        AppleSignInOutcome.Success
                    }
                }
            }
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (throwable: Throwable) {
            AppleSignInOutcome.Failed(throwable.toAppleErrorMessage())
        }
    }

    /**
     * performWeChatSignIn calls this only for the failure variants, so the branch for Cancelled
     * and Success is not reached from there and throws IllegalStateException if it ever is.
     */
    private fun WeChatAuthorizationResult.toFailureOutcome(): WeChatSignInOutcome {
        return when (this) {
            // Only the not-installed case gets its own message; every other failure shares the
            // configuration message.
            WeChatAuthorizationResult.WeChatNotInstalled -> {
                WeChatSignInOutcome.Failed("请先安装微信后再使用微信登录。")
            }

            WeChatAuthorizationResult.MissingAppId,
            WeChatAuthorizationResult.SendRequestFailed,
            is WeChatAuthorizationResult.CallbackError,
            is WeChatAuthorizationResult.ConfigurationError -> {
                WeChatSignInOutcome.Failed("微信登录配置异常，请稍后再试。")
            }

            WeChatAuthorizationResult.Cancelled,
            is WeChatAuthorizationResult.Success -> error("Unsupported success result mapping.")
        }
    }

    /**
     * Checks run in order and the first match wins: for example, a TiduanApiError.Server whose
     * message is "State is INVALID" maps to InvalidWeChatAuthMessage, while a network error with
     * the message "timeout" falls through to WeChatConfigurationErrorMessage.
     */
    private fun Throwable.toWeChatErrorMessage(): String {
        // A null message becomes empty, which matches no check below and so yields the
        // configuration message.
        val message = this.message.orEmpty()
        if (message == InvalidWeChatAuthMessage) {
            return InvalidWeChatAuthMessage
        }
        if (message.contains("wechat_state_invalid", ignoreCase = true)) {
            return InvalidWeChatAuthMessage
        }
        if (message.contains("wechat_code_invalid", ignoreCase = true)) {
            return InvalidWeChatAuthMessage
        }
        // The loose "state"/"invalid" and "code"/"invalid" matches apply only to server errors, so
        // a local exception that happens to use these words is not treated as an expired login.
        if (
            this is TiduanApiError.Server &&
            message.contains("state", ignoreCase = true) &&
            message.contains("invalid", ignoreCase = true)
        ) {
            return InvalidWeChatAuthMessage
        }
        if (
            this is TiduanApiError.Server &&
            message.contains("code", ignoreCase = true) &&
            message.contains("invalid", ignoreCase = true)
        ) {
            return InvalidWeChatAuthMessage
        }
        return WeChatConfigurationErrorMessage
    }

    /**
     * Order matters here: a message containing both "id token" and "nonce" returns
     * AppleCredentialErrorMessage, because the nonce check comes later.
     */
    private fun Throwable.toAppleErrorMessage(): String {
        val message = this.message.orEmpty()
        // Server errors whose message already starts with the Apple prefix are passed through
        // verbatim, keeping the server's wording.
        if (
            this is TiduanApiError.Server &&
            message.startsWith("Apple 登录失败：")
        ) {
            return message
        }
        if (message == AppleCredentialErrorMessage) {
            return AppleCredentialErrorMessage
        }
        if (message.contains("authorization code", ignoreCase = true)) {
            return AppleCredentialErrorMessage
        }
        if (message.contains("id token", ignoreCase = true)) {
            return AppleCredentialErrorMessage
        }
        if (message.contains("nonce", ignoreCase = true)) {
            return AppleNonceErrorMessage
        }
        // Anything unmatched, including a null message, falls back to the credential message.
        return AppleCredentialErrorMessage
    }

    /**
     * Private outcome types keep the result mapping inside this class; Failed carries a message
     * that is ready for display.
     */
    private sealed interface WeChatSignInOutcome {
        data object Cancelled : WeChatSignInOutcome
        data object Success : WeChatSignInOutcome
        data class Failed(val message: String) : WeChatSignInOutcome
    }

    private sealed interface AppleSignInOutcome {
        data object Cancelled : AppleSignInOutcome
        data object Success : AppleSignInOutcome
        data class Failed(val message: String) : AppleSignInOutcome
    }

    companion object {
        private const val InvalidWeChatAuthMessage = "微信登录已失效，请重新尝试。"
        private const val AppleConfigurationErrorMessage = "Apple 登录配置异常，请稍后再试。"
        private const val AppleCredentialErrorMessage = "Apple 登录信息异常，请重新登录。"
        private const val AppleNonceErrorMessage = "Apple 登录校验参数已失效，请重新登录。"
        private const val WeChatConfigurationErrorMessage = "微信登录配置异常，请稍后再试。"
        private const val WeChatNotInstalledMessage = "请先安装微信后再使用微信登录。"
    }
}
