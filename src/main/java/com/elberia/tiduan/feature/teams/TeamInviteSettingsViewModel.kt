/*
 * Runs the invite-settings form through one state flow. bindTeam seeds the saved and edited
 * toggles from a team, the setters change only the edited toggles, and save sends them to the
 * repository in a coroutine. The setters and any further saves are ignored while a save runs.
 * Success exposes the returned team in completedTeam until consumeCompletion is called; failure
 * sets errorMessage until clearError is called.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.team.TeamRepository
import com.elberia.tiduan.core.team.TeamView
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class TeamInviteSettingsViewModel @Inject constructor(
    private val teamRepository: TeamRepository,
) : ViewModel() {
    /**
     * This is the only mutable copy of the state; every change goes through update, except reset,
     * which replaces it whole.
     */
    private val _uiState = MutableStateFlow(TeamInviteSettingsUiState())
    val uiState: StateFlow<TeamInviteSettingsUiState> = _uiState.asStateFlow()

    fun bindTeam(
        team: TeamView,
    ) {
        val current = _uiState.value
        // Keep unsaved edits when rebinding the same team.
        if (current.teamId == team.id && current.isDirty) return
        // Otherwise both the saved and edited toggles take the team's values, which drops unsaved
        // edits made for a different team, and any leftover error or completion is cleared.
        _uiState.update {
            it.copy(
                teamId = team.id,
                initialInviteJoinEnabled = team.inviteJoinEnabled,
                initialMemberCheckinManagementEnabled = team.memberCheckinManagementEnabled,
                inviteJoinEnabled = team.inviteJoinEnabled,
                memberCheckinManagementEnabled = team.memberCheckinManagementEnabled,
                errorMessage = null,
                completedTeam = null,
            )
        }
    }

    fun setInviteJoinEnabled(enabled: Boolean) {
        // Edits are ignored while saving; on success they would be overwritten by the returned
        // values anyway.
        if (_uiState.value.isSaving) return
        _uiState.update { it.copy(inviteJoinEnabled = enabled) }
    }

    fun setMemberCheckinManagementEnabled(enabled: Boolean) {
        if (_uiState.value.isSaving) return
        _uiState.update { it.copy(memberCheckinManagementEnabled = enabled) }
    }

    fun save(
        team: TeamView,
    ) {
        // The snapshot is captured before launching, so the request uses the toggles as they were
        // when save was called.
        val snapshot = _uiState.value
        if (snapshot.isSaving) return
        _uiState.update { it.copy(isSaving = true, errorMessage = null, completedTeam = null) }
        viewModelScope.launch {
            try {
                // Fields other than the two toggles come from the passed team, not from the state.
                val updated = teamRepository.updateTeam(
                    team.toInviteSettingsUpdateInput(
                        inviteJoinEnabled = snapshot.inviteJoinEnabled,
                        memberCheckinManagementEnabled = snapshot.memberCheckinManagementEnabled,
                    ),
                )
                // Both the saved and edited toggles take the server's values, so isDirty turns
                // false.
                _uiState.update {
                    it.copy(
                        teamId = updated.id,
                        initialInviteJoinEnabled = updated.inviteJoinEnabled,
                        initialMemberCheckinManagementEnabled = updated.memberCheckinManagementEnabled,
                        inviteJoinEnabled = updated.inviteJoinEnabled,
                        memberCheckinManagementEnabled = updated.memberCheckinManagementEnabled,
                        isSaving = false,
                        errorMessage = null,
                        completedTeam = updated,
                    )
                }
            } catch (cancelled: CancellationException) {
                // Cancellation only clears the saving flag and is rethrown so the coroutine ends
                // as cancelled.
                _uiState.update { it.copy(isSaving = false) }
                throw cancelled
            } catch (error: Throwable) {
                // Other failures keep the edited toggles, so the form stays dirty for a retry.
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        errorMessage = error.userFacingMessage(),
                        completedTeam = null,
                    )
                }
            }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun consumeCompletion() {
        _uiState.update { it.copy(completedTeam = null) }
    }

    fun reset() {
        _uiState.value = TeamInviteSettingsUiState()
    }

    private fun Throwable.userFacingMessage(): String =
        message?.takeIf { it.isNotBlank() } ?: DefaultErrorMessage

    companion object {
        private const val DefaultErrorMessage = "保存失败，请稍后重试。"
    }
}
