/*
 * Holds one state flow of edit-form state for a team's name, school name and education grade,
 * which the UI observes. bindTeam seeds both the initial and the editable values from a TeamView.
 * The update methods change the editable values, and loadEducationGradesIfNeeded fetches grade
 * options for class teams. save validates the trimmed name and the grade, sends the edits through
 * the repository and publishes the result as completedTeam until consumeCompletion clears it.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.auth.EducationGradeView
import com.elberia.tiduan.core.network.TiduanApiService
import com.elberia.tiduan.core.team.TeamRepository
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.UpdateTeamInput
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeamProfileEditViewModel @Inject constructor(
    private val api: TiduanApiService,
    private val teamRepository: TeamRepository,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TeamProfileEditUiState())
    val uiState: StateFlow<TeamProfileEditUiState> = mutableUiState.asStateFlow()

    fun bindTeam(team: TeamView) {
        val state = mutableUiState.value
        // Rebinding the same team while it has unsaved edits is ignored, so a refresh does not
        // wipe the user's input; a different team id always reseeds the form.
        if (state.teamId == team.id && state.isDirty) return
        mutableUiState.update {
            it.copy(
                teamId = team.id,
                completedTeam = null,
                errorMessage = null,
                initialName = team.name,
                initialSchoolName = team.schoolName.orEmpty(),
                initialEducationGradeId = team.educationGrade?.id.orEmpty(),
                name = team.name,
                schoolName = team.schoolName.orEmpty(),
                selectedEducationGradeId = team.educationGrade?.id.orEmpty(),
            )
        }
    }

    fun loadEducationGradesIfNeeded(team: TeamView) {
        val current = mutableUiState.value
        // Grades apply only to class teams; the loading flag stops a second fetch from starting,
        // and a non-empty list means the grades are already held by this ViewModel.
        if (team.teamType != TeamType.class_ || current.isLoadingGrades || current.educationGrades.isNotEmpty()) return
        mutableUiState.update { it.copy(isLoadingGrades = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                // Sorts by stage first, then by grade within a stage, so stageOrder 1 with
                // gradeOrder 3 comes before stageOrder 2 with gradeOrder 1.
                val grades = api.educationGrades()
                    .sortedWith(compareBy<EducationGradeView> { it.stageOrder }.thenBy { it.gradeOrder })
                mutableUiState.update {
                    it.copy(
                        isLoadingGrades = false,
                        educationGrades = grades,
                        errorMessage = null,
                        selectedEducationGradeId = grades
                            .firstOrNull { grade -> grade.id == it.selectedEducationGradeId }
                            ?.id
                            ?: it.selectedEducationGradeId,
                    )
                }
            } catch (throwable: CancellationException) {
                // Clears the spinner and rethrows so cancellation still propagates; this catch
                // must stay before the Throwable catch, which would otherwise swallow it.
                mutableUiState.update { it.copy(isLoadingGrades = false) }
                throw throwable
            } catch (throwable: Throwable) {
                mutableUiState.update {
                    it.copy(isLoadingGrades = false, errorMessage = throwable.userFacingMessage())
                }
            }
        }
    }

    fun updateName(value: String) {
        // Edits are dropped while a save is in flight, since save has already captured the state
        // it sends.
        if (mutableUiState.value.isSaving) return
        mutableUiState.update { it.copy(name = value, errorMessage = null) }
    }

    fun updateSchoolName(value: String) {
        if (mutableUiState.value.isSaving) return
        mutableUiState.update { it.copy(schoolName = value, errorMessage = null) }
    }

    fun selectEducationGrade(educationGradeId: String) {
        if (mutableUiState.value.isSaving) return
        mutableUiState.update {
            it.copy(selectedEducationGradeId = educationGradeId, errorMessage = null)
        }
    }

    fun save(team: TeamView) {
        val state = mutableUiState.value
        // A save is also refused while grades are still loading.
        if (state.isSaving || state.isLoadingGrades) return
        // The trimmed name is both validated and sent, so a name of only spaces fails the empty
        // check.
        val name = state.name.trim()
        if (name.isEmpty()) {
            mutableUiState.update { it.copy(errorMessage = NameRequiredMessage) }
            return
        }
        if (isTeamProfileEditNameTooLong(name)) {
            mutableUiState.update {
                it.copy(errorMessage = teamProfileEditNameTooLongMessage(team.teamType))
            }
            return
        }
        // Only class teams need a grade; other team types pass with a blank selection.
        if (team.teamType == TeamType.class_ && state.selectedEducationGradeId.isBlank()) {
            mutableUiState.update { it.copy(errorMessage = EducationGradeRequiredMessage) }
            return
        }

        mutableUiState.update { it.copy(isSaving = true, completedTeam = null, errorMessage = null) }
        viewModelScope.launch {
            try {
                // Fields that are not on this form are copied from the passed team so the update
                // leaves them unchanged. School name and grade go as null for non-class teams, and
                // the state snapshot taken before launch, not later edits, is what gets sent.
                val updated = teamRepository.updateTeam(
                    UpdateTeamInput(
                        avatarFileId = team.avatarFileId,
                        description = team.description,
                        educationGradeId = state.selectedEducationGradeId.takeIf {
                            team.teamType == TeamType.class_
                        },
                        inviteJoinEnabled = team.inviteJoinEnabled,
                        memberCheckinManagementEnabled = team.memberCheckinManagementEnabled,
                        name = name,
                        schoolName = state.schoolName.takeIf { team.teamType == TeamType.class_ },
                        teamId = team.id,
                        teamType = team.teamType,
                    ),
                )
                mutableUiState.update {
                    it.copy(isSaving = false, completedTeam = updated, errorMessage = null)
                }
            } catch (throwable: CancellationException) {
                mutableUiState.update { it.copy(isSaving = false) }
                throw throwable
            } catch (throwable: Throwable) {
                // completedTeam stays null on failure, so the screen does not treat the save as
                // done.
                mutableUiState.update {
                    it.copy(
                        isSaving = false,
                        completedTeam = null,
                        errorMessage = throwable.userFacingMessage(),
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

    /**
     * Unlike bindTeam, this also drops the loaded grades, so the next load call fetches them
     * again.
     */
    fun reset() {
        mutableUiState.value = TeamProfileEditUiState()
    }

    /**
     * Falls back to the default message when the exception has no message or only whitespace.
     */
    private fun Throwable.userFacingMessage(): String =
        message?.takeIf { it.isNotBlank() } ?: DefaultErrorMessage

    companion object {
        private const val DefaultErrorMessage = "保存失败，请稍后重试。"
        private const val EducationGradeRequiredMessage = "请选择年级。"
        private const val NameRequiredMessage = "名称不能为空。"
    }
}
