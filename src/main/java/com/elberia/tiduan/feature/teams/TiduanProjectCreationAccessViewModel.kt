/*
 * Gates project creation on an active personal VIP entitlement. requestProjectCreation raises a
 * checking flag in one state flow and fetches the entitlement on viewModelScope. It then either
 * invokes the caller's callback or stores an error message, which stays in the UI state until
 * clearError resets it. Failures become text by reading the HTTP error body first and then falling
 * back to the exception's own message.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository
import com.elberia.tiduan.core.tiduan.tiduanPersonalHasActiveVip
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

@HiltViewModel
class TiduanProjectCreationAccessViewModel @Inject constructor(
    private val subscriptionRepository: TiduanSubscriptionRepository,
) : ViewModel() {

    private val mutableUiState = MutableStateFlow(TiduanProjectCreationAccessUiState())
    val uiState: StateFlow<TiduanProjectCreationAccessUiState> =
        mutableUiState.asStateFlow()

    fun requestProjectCreation(onAllowed: () -> Unit) {
        // Drops repeat requests while a check is in flight, so each accepted request leads to at
        // most one onAllowed call.
        if (mutableUiState.value.isCheckingPersonalVip) return

        // Clearing the previous error here keeps a stale message from showing while the new check
        // runs.
        mutableUiState.update {
            it.copy(
                isCheckingPersonalVip = true,
                errorMessage = null,
            )
        }

        viewModelScope.launch {
            runCatching {
                subscriptionRepository.currentPersonalEntitlement()
            }.onSuccess { personalEntitlement ->
                mutableUiState.update { it.copy(isCheckingPersonalVip = false) }
                // The checking flag is cleared just above, before onAllowed runs, so any
                // navigation done by the callback leaves the state idle. A missing VIP stores the
                // fixed notice instead.
                if (tiduanPersonalHasActiveVip(personalEntitlement)) {
                    onAllowed()
                } else {
                    mutableUiState.update {
                        it.copy(errorMessage = tiduanProjectCreationVipNotice)
                    }
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // Cancellation is rethrown above so that leaving the screen does not surface as an
                // error. Any other failure ends the check and shows a message.
                mutableUiState.update {
                    it.copy(
                        isCheckingPersonalVip = false,
                        errorMessage = throwable.userFacingMessage(),
                    )
                }
            }
        }
    }

    fun clearError() {
        mutableUiState.update { it.copy(errorMessage = null) }
    }

    /**
     * Keys are tried in the order message, error, code, and blank values are skipped. For example,
     * a body of {"message":"","error":"quota"} yields "quota". A body that is not a JSON object,
     * or has none of these keys, falls through to localizedMessage and then to the default text.
     */
    private fun Throwable.userFacingMessage(): String {
        if (this is HttpException) {
            response()?.errorBody()?.string()?.let { body ->
                runCatching {
                    val values = Json.parseToJsonElement(body).jsonObject
                    listOf("message", "error", "code").firstNotNullOfOrNull { key ->
                        values[key]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
                    }
                }.getOrNull()?.let { return it }
            }
        }
        return localizedMessage?.takeIf { it.isNotBlank() } ?: DefaultErrorMessage
    }

    companion object {
        private const val DefaultErrorMessage = "请稍后重试。"
    }
}
