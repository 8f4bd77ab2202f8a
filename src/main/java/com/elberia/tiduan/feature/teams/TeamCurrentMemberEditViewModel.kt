/*
 * Keeps the editable form state for the current user's own membership in a team, in either
 * nickname or class-role mode, and saves it through TeamRepository. A bind call seeds the form
 * from a member, and the field setters change it while no save is running. Each save method
 * validates locally before handing a repository call to mutate. mutate sets isSaving, runs the
 * call in viewModelScope and publishes either completedTeam or errorMessage. The screen is
 * expected to react to those two fields and then call consumeCompletion or clearError, while reset
 * drops everything back to defaults.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamRepository
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.UpdateCurrentTeamMemberInput
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeamCurrentMemberEditViewModel @Inject constructor(private val teamRepository: TeamRepository) :
    ViewModel() {
    /**
     * Only this class writes the state, and observers get the read-only uiState view.
     */
    private val mutableUiState = MutableStateFlow(TeamCurrentMemberEditUiState())

    val uiState: StateFlow<TeamCurrentMemberEditUiState> = mutableUiState.asStateFlow()

    fun bindNickname(team: TeamView, member: TeamMemberView) {
        bind(mode = TeamCurrentMemberEditMode.nickname, team = team, member = member)
    }

    fun bindClassRole(team: TeamView, member: TeamMemberView) {
        bind(mode = TeamCurrentMemberEditMode.classRole, team = team, member = member)
    }

    fun updateNickname(value: String) {
        // Edits are ignored while a save is in flight, so the form keeps matching what was sent.
        if (mutableUiState.value.isSaving) return
        mutableUiState.update { uiState ->
            uiState.copy(
                nickname = value,
                errorMessage = null,
            )
        }
    }

    fun selectClassRole(role: TeamMemberClassRole) {
        if (mutableUiState.value.isSaving) return
        mutableUiState.update { uiState ->
            uiState.copy(
                classRole = role,
                studentNumber =
                    when {
                        // Teachers carry no student number, and switching back to student from an
                        // empty field starts it at "1".
                        role == TeamMemberClassRole.teacher -> ""
                        uiState.studentNumber.isBlank() -> "1"
                        else -> uiState.studentNumber
                    },
                errorMessage = null,
            )
        }
    }

    fun updateStudentNumber(value: String) {
        if (mutableUiState.value.isSaving) return
        mutableUiState.update { uiState ->
            uiState.copy(
                studentNumber = value.filter(Char::isDigit),
                errorMessage = null,
            )
        }
    }

    fun saveNickname(team: TeamView) {
        // The limit applies after trimming, so surrounding spaces do not count toward the 40
        // characters.
        val displayName = mutableUiState.value.nickname.trim()
        if (displayName.length > MaxNicknameLength) {
            mutableUiState.update { uiState ->
                uiState.copy(errorMessage = NicknameTooLongMessage)
            }
            return
        }

        mutate {
            // An all-blank nickname is sent as a null display name.
            teamRepository.updateCurrentTeamMember(
                UpdateCurrentTeamMemberInput(
                    teamId = team.id,
                    displayName = displayName.ifEmpty { null },
                ),
            )
        }
    }

    fun saveClassRole(
        team: TeamView,
        member: TeamMemberView,
    ) {
        // Read once, so validation and the request use the same snapshot.
        val uiState = mutableUiState.value
        val studentNumber =
            if (uiState.classRole == TeamMemberClassRole.student) {
                // Spaces and leading zeros are normalized, e.g. " 007" is sent as "7", while "0",
                // "301" or "" set the error and nothing is saved.
                val parsed = uiState.studentNumber.trim().toIntOrNull()
                if (parsed == null ||
                    parsed !in TeamClassStudentNumberMin..TeamClassStudentNumberMax
                ) {
                    mutableUiState.update { current ->
                        current.copy(errorMessage = StudentNumberInvalidMessage)
                    }
                    return
                }
                parsed.toString()
            } else {
                // Teachers send a null student number.
                null
            }

        mutate {
            // The member's current trimmed name is sent along with the role, so the request
            // carries both.
            teamRepository.updateCurrentTeamMember(
                UpdateCurrentTeamMemberInput(
                    teamId = team.id,
                    classRole = uiState.classRole,
                    studentNumber = studentNumber,
                    displayName = member.normalizedDisplayName,
                ),
            )
        }
    }

    fun clearError() {
        mutableUiState.update { uiState ->
            uiState.copy(errorMessage = null)
        }
    }

    fun consumeCompletion() {
        mutableUiState.update { uiState ->
            uiState.copy(completedTeam = null)
        }
    }

    fun reset() {
        mutableUiState.value = TeamCurrentMemberEditUiState()
    }

    private fun bind(
        mode: TeamCurrentMemberEditMode,
        team: TeamView,
        member: TeamMemberView,
    ) {
        // The key joins mode, team id and member id with colons, so the same member in the other
        // mode counts as a different edit.
        val nextEditKey = "${mode.name}:${team.id}:${member.id}"
        val current = mutableUiState.value
        // Unsaved edits of the same member and mode are kept.
        if (current.editKey == nextEditKey && current.isDirty) return
        // Otherwise every field is replaced, and the working and initial copies start from the
        // same normalized member values, with a missing role read as student.
        mutableUiState.update { state ->
            state.copy(
                editKey = nextEditKey,
                completedTeam = null,
                errorMessage = null,
                nickname = member.normalizedDisplayName.orEmpty(),
                classRole = member.classRole ?: TeamMemberClassRole.student,
                studentNumber = normalizedStudentNumber(member.studentNumber),
                initialNickname = member.normalizedDisplayName.orEmpty(),
                initialClassRole = member.classRole ?: TeamMemberClassRole.student,
                initialStudentNumber = normalizedStudentNumber(member.studentNumber),
            )
        }
    }

    private fun mutate(block: suspend () -> TeamView) {
        // A second save while one is running is dropped, which stops duplicate requests.
        if (mutableUiState.value.isSaving) return
        mutableUiState.update { current ->
            current.copy(
                completedTeam = null,
                errorMessage = null,
                isSaving = true,
            )
        }
        // The job is tied to viewModelScope and is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { view ->
                    mutableUiState.update { current ->
                        current.copy(
                            completedTeam = view,
                            isSaving = false,
                            errorMessage = null,
                        )
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) {
                        // On cancellation the saving flag is cleared and the exception is
                        // rethrown, so the coroutine still ends as cancelled instead of showing an
                        // error.
                        mutableUiState.update { current ->
                            current.copy(isSaving = false)
                        }
                        throw throwable
                    }
                    mutableUiState.update { current ->
                        current.copy(
                            completedTeam = null,
                            errorMessage = throwable.userFacingMessage(),
                            isSaving = false,
                        )
                    }
                }
        }
    }

    /**
     * A null or blank exception message falls back to the generic text.
     */
    private fun Throwable.userFacingMessage(): String = message?.takeIf(String::isNotBlank) ?: DefaultErrorMessage

    companion object {
        /**
         * Compared against String.length of the trimmed name, which counts UTF-16 chars.
         */
        private const val MaxNicknameLength = 40
        private const val DefaultErrorMessage = "保存失败，请稍后重试。"
        private const val NicknameTooLongMessage = "昵称不能超过 $MaxNicknameLength 个字符。"
        private const val StudentNumberInvalidMessage = "学号需要在 1 到 300 之间。"
    }
}
