/*
 * Keeps the phone sign-in screen state in one StateFlow and runs the two network steps through
 * AuthSessionRepository. The input handlers keep the phone number and code digits-only and
 * length-capped, and they clear any shown error. sendCode records that a code was requested and
 * when a resend is allowed. signIn submits the number and code. Each request uses the state
 * captured when it was called, sets its busy flag, and on failure shows the throwable's message or
 * a fallback.
 */
package com.elberia.tiduan.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.auth.AuthSessionRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PhoneSignInViewModel @Inject constructor(
    private val authSessionRepository: AuthSessionRepository,
) : ViewModel() {
    /**
     * Only this class writes the state; the UI reads it through the read-only uiState view.
     */
    private val mutableUiState = MutableStateFlow(PhoneSignInUiState())
    val uiState: StateFlow<PhoneSignInUiState> = mutableUiState.asStateFlow()

    fun updatePhoneNumber(value: String) {
        // Non-digits are dropped before the cap, so "138-0013-8000" becomes "13800138000" and any
        // digit past the eleventh is cut.
        val filtered = value.filter(Char::isDigit).take(MaxPhoneDigits)
        mutableUiState.update { state ->
            state.copy(phoneNumber = filtered, errorMessage = null)
        }
    }

    fun updateCode(value: String) {
        val filtered = value.filter(Char::isDigit).take(MaxCodeLength)
        mutableUiState.update { state -> state.copy(code = filtered, errorMessage = null) }
    }

    fun sendCode() {
        // The number sent is the one in this snapshot, so edits made while the request runs are
        // not sent.
        val snapshot = uiState.value
        if (!snapshot.canSendCode || !snapshot.canRequestCodeNow()) return

        viewModelScope.launch {
            mutableUiState.update { state ->
                state.copy(isSendingCode = true, errorMessage = null)
            }
            // runCatching routes every thrown error to onFailure, so isSendingCode is reset on
            // both paths.
            runCatching {
                authSessionRepository.sendPhoneSignInCode(snapshot.phoneNumber)
            }.onSuccess { challenge ->
                mutableUiState.update { state ->
                    state.copy(
                        hasRequestedCode = true,
                        isSendingCode = false,
                        errorMessage = null,
                        resendAvailableAtEpochMillis = parseEpochMillis(
                            challenge.resendAvailableAt,
                        ),
                    )
                }
            }.onFailure { error ->
                mutableUiState.update { state ->
                    state.copy(
                        isSendingCode = false,
                        errorMessage = error.userFacingMessage(),
                    )
                }
            }
        }
    }

    fun signIn() {
        val snapshot = uiState.value
        if (!snapshot.canSignIn) return

        viewModelScope.launch {
            mutableUiState.update { state ->
                state.copy(isSigningIn = true, errorMessage = null)
            }
            runCatching {
                authSessionRepository.signInWithPhone(
                    phoneNumber = snapshot.phoneNumber,
                    code = snapshot.code,
                )
            }.onSuccess {
                // Success only clears the busy flag and the error here.
                mutableUiState.update { state ->
                    state.copy(isSigningIn = false, errorMessage = null)
                }
            }.onFailure { error ->
                mutableUiState.update { state ->
                    state.copy(
                        isSigningIn = false,
                        errorMessage = error.userFacingMessage(),
                    )
                }
            }
        }
    }

    /**
     * Converts the server's resend time to epoch millis, with "+05:30" rewritten to "+0530". Text
     * that fails the pattern yields 0, such as a time with no ".SSS" part.
     */
    private fun parseEpochMillis(value: String): Long {
        // SimpleDateFormat's "Z" pattern expects offsets like +0000 rather than Z or +00:00.
        val javaDateCompatibleIso = value
            .replace(Regex("Z$"), "+0000")
            .replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
        return try {
            iso8601DateFormat.parse(javaDateCompatibleIso)?.time ?: 0L
        } catch (e: ParseException) {
            0L
        }
    }

    /**
     * A null or blank message falls back to the generic text, so the error slot never holds an
     * empty string.
     */
    private fun Throwable.userFacingMessage(): String = message?.takeIf { text ->
        text.isNotBlank()
    } ?: DefaultErrorMessage

    companion object {
        private const val MaxPhoneDigits = 11
        private const val MaxCodeLength = 6
        private const val DefaultErrorMessage = "请稍后重试。"
        /**
         * The offset parsed from each value sets the instant, and the UTC zone is only the
         * formatter's default.
         */
        private val iso8601DateFormat: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
    }
}
