/*
 * Drives a team member management screen: removing a member, toggling admin rights and editing a
 * member's class role and student number, all through TeamRepository. Every action reads and
 * writes a single MutableStateFlow of TeamMemberManagementUiState, exposed read-only as uiState.
 * The three repository calls go through mutate, which marks the affected member id, runs the call
 * on viewModelScope and then publishes either the returned TeamView as completedTeam or an error
 * message. The class-role editor expects bindManagedClassRole first, then selectClassRole and
 * updateStudentNumber edits, then saveManagedClassRole.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.team.RemoveTeamMemberInput
import com.elberia.tiduan.core.team.SetTeamMemberAdminInput
import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamRepository
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.UpdateTeamMemberInput
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeamMemberManagementViewModel @Inject constructor(
    private val teamRepository: TeamRepository,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TeamMemberManagementUiState())

    val uiState: StateFlow<TeamMemberManagementUiState> = mutableUiState.asStateFlow()

    fun removeMember(
        team: TeamView,
        member: TeamMemberView,
    ) {
        // Drops the request while the state reports busy, rather than queueing it.
        if (mutableUiState.value.isBusy) return
        mutate(removingMemberId = member.id) {
            teamRepository.removeTeamMember(
                RemoveTeamMemberInput(
                    teamId = team.id,
                    memberId = member.id,
                ),
            )
        }
    }

    fun setMemberAdmin(
        team: TeamView,
        member: TeamMemberView,
        isAdmin: Boolean,
    ) {
        if (mutableUiState.value.isBusy) return
        mutate(mutatingAdminMemberId = member.id) {
            teamRepository.setTeamMemberAdmin(
                SetTeamMemberAdminInput(
                    teamId = team.id,
                    memberId = member.id,
                    isAdmin = isAdmin,
                ),
            )
        }
    }

    fun bindManagedClassRole(
        team: TeamView,
        member: TeamMemberView,
    ) {
        // The key ties the edit session to one team and member pair, so binding another member, or
        // the same member in another team, starts a fresh session.
        val key = "managed:${team.id}:${member.id}"
        val current = mutableUiState.value
        // Keep unsaved edits when the same member is bound again.
        if (current.editKey == key && current.isEditDirty) return
        mutableUiState.update { state ->
            val classRole = member.classRole ?: TeamMemberClassRole.student
            // Initial and current values start equal, and any completion or error left from an
            // earlier session is cleared.
            state.copy(
                initialClassRole = classRole,
                initialStudentNumber = normalizedStudentNumber(member.studentNumber),
                classRole = classRole,
                studentNumber = normalizedStudentNumber(member.studentNumber),
                editKey = key,
                completedTeam = null,
                errorMessage = null,
            )
        }
    }

    fun selectClassRole(role: TeamMemberClassRole) {
        if (mutableUiState.value.isBusy) return
        mutableUiState.update { state ->
            val selected = role
            state.copy(
                classRole = selected,
                errorMessage = null,
                studentNumber = when {
                    selected == TeamMemberClassRole.teacher -> ""
                    state.studentNumber.isBlank() -> "1"
                    else -> state.studentNumber
                },
            )
        }
    }

    fun updateStudentNumber(value: String) {
        if (mutableUiState.value.isBusy) return
        mutableUiState.update { state ->
            state.copy(
                studentNumber = value.filter(Char::isDigit),
                errorMessage = null,
            )
        }
    }

    fun saveManagedClassRole(
        team: TeamView,
        member: TeamMemberView,
    ) {
        // This snapshot is also what the launched block later sends, so edits made after save is
        // pressed are not included.
        val state = mutableUiState.value
        if (state.isBusy) return
        val studentNumber = if (state.classRole == TeamMemberClassRole.student) {
            val parsed = state.studentNumber.trim().toIntOrNull()
            // For example, input "007" parses to 7; if 7 is inside the
            // TeamClassStudentNumberMin..TeamClassStudentNumberMax range, it is sent as "7". An
            // empty string or an overflowing digit string parses to null, which only sets the
            // error and never calls the repository.
            if (parsed == null || parsed !in TeamClassStudentNumberMin..TeamClassStudentNumberMax) {
                mutableUiState.update {
                    it.copy(errorMessage = StudentNumberInvalidMessage)
                }
                return
            }
            parsed.toString()
        } else {
            // Non-student roles send no student number.
            null
        }

        mutate(savingClassRoleMemberId = member.id) {
            // Arguments are passed by position, so their order must match the
            // UpdateTeamMemberInput constructor.
            teamRepository.updateTeamMember(
                UpdateTeamMemberInput(
                    state.classRole,
                    member.normalizedDisplayName,
                    member.id,
                    studentNumber,
                    team.id,
                ),
            )
        }
    }

    fun clearError() {
        mutableUiState.update { it.copy(errorMessage = null) }
    }

    fun consumeCompletion() {
        // Clears the published result, so completedTeam stays null until the next successful
        // mutate.
        mutableUiState.update { it.copy(completedTeam = null) }
    }

    fun reset() {
        // Replaces the whole state. A mutate call already running still writes its result into
        // this fresh state when it finishes.
        mutableUiState.value = TeamMemberManagementUiState()
    }

    private fun mutate(
        mutatingAdminMemberId: String? = null,
        removingMemberId: String? = null,
        savingClassRoleMemberId: String? = null,
        block: suspend () -> TeamView,
    ) {
        // Only the id passed by the caller is set and the other two default to null. The old error
        // and completion are cleared before the call starts.
        mutableUiState.update {
            it.copy(
                mutatingAdminMemberId = mutatingAdminMemberId,
                removingMemberId = removingMemberId,
                savingClassRoleMemberId = savingClassRoleMemberId,
                errorMessage = null,
                completedTeam = null,
            )
        }
        viewModelScope.launch {
            // runCatching also catches coroutine cancellation, which is why the failure branch
            // checks for it.
            runCatching { block() }
                .onSuccess { team ->
                    mutableUiState.update {
                        it.copy(
                            mutatingAdminMemberId = null,
                            removingMemberId = null,
                            savingClassRoleMemberId = null,
                            completedTeam = team,
                            errorMessage = null,
                        )
                    }
                }
                .onFailure {
                    // On cancellation the progress markers are cleared without reporting an error.
                    // The exception is then rethrown so the coroutine still ends as cancelled.
                    if (it is CancellationException) {
                        mutableUiState.update {
                            it.copy(
                                mutatingAdminMemberId = null,
                                removingMemberId = null,
                                savingClassRoleMemberId = null,
                            )
                        }
                        throw it
                    }
                    mutableUiState.update { current ->
                        current.copy(
                            mutatingAdminMemberId = null,
                            removingMemberId = null,
                            savingClassRoleMemberId = null,
                            completedTeam = null,
                            errorMessage = it.userFacingMessage(),
                        )
                    }
                }
        }
    }

    /**
     * A null or blank exception message falls back to DefaultErrorMessage.
     */
    private fun Throwable.userFacingMessage(): String =
        message?.takeIf { !it.isBlank() } ?: DefaultErrorMessage

    companion object {
        private const val DefaultErrorMessage = "操作失败，请稍后重试。"
        private const val StudentNumberInvalidMessage = "学号需要在 1 到 300 之间。"
    }
}
