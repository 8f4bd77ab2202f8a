/*
 * Holds the team profile edit form's current and initial field values, along with loading, saving
 * and error status.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.auth.EducationGradeView
import com.elberia.tiduan.core.team.TeamView

data class TeamProfileEditUiState(
    val completedTeam: TeamView? = null,
    val educationGrades: List<EducationGradeView> = emptyList(),
    val errorMessage: String? = null,
    val initialEducationGradeId: String = "",
    val initialName: String = "",
    val initialSchoolName: String = "",
    val isLoadingGrades: Boolean = false,
    val isSaving: Boolean = false,
    val name: String = "",
    val schoolName: String = "",
    val selectedEducationGradeId: String = "",
    val teamId: String? = null,
) {
    /**
     * False while saving or loading grades, or while teamId is still null.
     */
    val canSave: Boolean
        get() = !isSaving && !isLoadingGrades && teamId != null

    /**
     * True when any edited field differs from its initial value; all of these default to empty, so
     * a fresh state is not dirty.
     */
    val isDirty: Boolean
        get() = name != initialName ||
            schoolName != initialSchoolName ||
            selectedEducationGradeId != initialEducationGradeId
}
