/*
 * Runs the leave-team and delete-team operations through one guarded path and exposes their
 * progress as a single observable UI state. Both public actions trim the id, reject a blank id
 * with an error, mark the state as mutating, then run the repository call in viewModelScope.
 * Success records the completed id and failure records a message. Callers reset these with
 * clearError and consumeCompletion.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.team.TeamRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeamInfoViewModel @Inject constructor(
    private val teamRepository: TeamRepository
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TeamInfoUiState())

    /**
     * Read-only view of the state; every write goes through update on the mutable flow.
     */
    val uiState: StateFlow<TeamInfoUiState> = mutableUiState.asStateFlow()

    fun leaveTeam(teamId: String) {
        mutateTeam(teamId) { normalizedTeamId ->
            teamRepository.leaveTeam(normalizedTeamId)
        }
    }

    fun deleteTeam(teamId: String) {
        mutateTeam(teamId) { normalizedTeamId ->
            teamRepository.deleteTeam(normalizedTeamId)
        }
    }

    fun clearError() {
        mutableUiState.update { current ->
            current.copy(errorMessage = null)
        }
    }

    fun consumeCompletion() {
        mutableUiState.update { current ->
            current.copy(completedTeamId = null)
        }
    }

    private fun mutateTeam(
        teamId: String,
        block: suspend (String) -> Unit
    ) {
        // Ignores the call while another mutation is running, so a second tap cannot start a
        // parallel repository call.
        if (mutableUiState.value.isMutating) return

        // Trimming sends " t1 " as "t1", and an id of only whitespace becomes empty and is
        // rejected below.
        val normalizedTeamId = teamId.trim()
        if (normalizedTeamId.isEmpty()) {
            mutableUiState.update { current ->
                current.copy(
                    isMutating = false,
                    errorMessage = BlankTeamIdMessage,
                    completedTeamId = null
                )
            }
            return
        }

        // Clears any earlier error and completion before starting, so observers see only the
        // outcome of this call.
        mutableUiState.update { current ->
            current.copy(
                isMutating = true,
                errorMessage = null,
                completedTeamId = null
            )
        }

        viewModelScope.launch {
            try {
                block(normalizedTeamId)
                mutableUiState.update { current ->
                    current.copy(
                        isMutating = false,
                        errorMessage = null,
                        completedTeamId = normalizedTeamId
                    )
                }
            } catch (cancellation: CancellationException) {
                // Cancellation only clears the busy flag and sets no error, and it is rethrown so
                // the coroutine still ends as cancelled.
                mutableUiState.update { current ->
                    current.copy(isMutating = false)
                }
                throw cancellation
            } catch (throwable: Throwable) {
                mutableUiState.update { current ->
                    current.copy(
                        isMutating = false,
                        errorMessage = throwable.userFacingMessage(),
                        completedTeamId = null
                    )
                }
            }
        }
    }

    private fun Throwable.userFacingMessage(): String {
        // A null or blank exception message falls back to the default text.
        return message?.takeIf(String::isNotBlank) ?: DefaultErrorMessage
    }

    companion object {
        private const val BlankTeamIdMessage = "队伍信息无效，请稍后重试。"
        private const val DefaultErrorMessage = "操作失败，请稍后重试。"
    }
}
