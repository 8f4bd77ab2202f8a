/*
 * Runs one team transfer at a time through TeamRepository and publishes its progress as a
 * StateFlow. transfer records the member id, and a coroutine in viewModelScope then stores either
 * the returned team or an error message, clearing the id either way. clearError and
 * consumeCompletion each clear one result field and leave the others alone. reset restores all
 * defaults.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamRepository
import com.elberia.tiduan.core.team.TeamView

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TeamTransferViewModel @Inject constructor(
    private val teamRepository: TeamRepository,
) : ViewModel() {
    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val mutableUiState = MutableStateFlow(TeamTransferUiState())
    val uiState: StateFlow<TeamTransferUiState> = mutableUiState.asStateFlow()

    fun transfer(team: TeamView, member: TeamMemberView) {
        // A second call while one transfer is running does nothing, so a double tap starts no
        // second request.
        if (uiState.value.isTransferring) return
        // Clears any earlier result first, so during the call the state shows only progress.
        mutableUiState.update {
            it.copy(completedTeam = null, transferringMemberId = member.id, errorMessage = null)
        }
        // The work is tied to viewModelScope, so it is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            try {
                val updatedTeam = teamRepository.transferTeam(team.id, member.id)
                mutableUiState.update {
                    it.copy(
                        completedTeam = updatedTeam,
                        transferringMemberId = null,
                        errorMessage = null,
                    )
                }
            } catch (cause: CancellationException) {
                // On cancellation only the busy flag is cleared, and the exception is rethrown so
                // coroutine cancellation still propagates.
                mutableUiState.update { it.copy(transferringMemberId = null) }
                throw cause
            } catch (cause: Throwable) {
                // Any other failure becomes an error message, and no completed team is kept.
                mutableUiState.update {
                    it.copy(
                        completedTeam = null,
                        transferringMemberId = null,
                        errorMessage = cause.userFacingMessage(),
                    )
                }
            }
        }
    }

    fun clearError() {
        mutableUiState.update { it.copy(errorMessage = null) }
    }

    fun consumeCompletion() {
        mutableUiState.update { it.copy(completedTeam = null) }
    }

    fun reset() {
        mutableUiState.value = TeamTransferUiState()
    }

    /**
     * Uses the exception's message unless it is null or blank; in that case it falls back to the
     * fixed default text.
     */
    private fun Throwable.userFacingMessage(): String =
        message?.takeIf(String::isNotBlank) ?: DefaultErrorMessage

    companion object {
        private const val DefaultErrorMessage = "\u8f6c\u8ba9\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
    }
}
