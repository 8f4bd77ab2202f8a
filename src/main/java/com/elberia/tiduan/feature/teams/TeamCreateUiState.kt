/*
 * Holds the state of the team or class creation form. The derived getters pick the name that will
 * be submitted from the team type and the class picker, then trim it and measure it against the
 * weighted length limit. withTrimmedCreationName writes the trimmed name back into the field it
 * came from.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.auth.EducationGradeView
import com.elberia.tiduan.core.team.TeamType

data class TeamCreateUiState(
    val teamType: TeamType = TeamType.team,
    val teamName: String = "",
    val schoolName: String = "",
    val selectedEducationGradeId: String? = null,
    val selectedClassName: String = TeamCreateClassNameSuggestions.first(),
    val customClassName: String = "",
    val educationGrades: List<EducationGradeView> = emptyList(),
    val isCheckingCreationAccess: Boolean = false,
    val isLoadingGrades: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val createdOrJoinedTeamId: String? = null,
) {
    /**
     * Null when no grade id is chosen or the id is not in the loaded grades.
     */
    val selectedEducationGrade: EducationGradeView?
        get() = educationGrades.firstOrNull { it.id == selectedEducationGradeId }
    val trimmedSchoolName: String
        get() = schoolName.trim()
    /**
     * Counts code points, so an emoji stored as a surrogate pair counts as 1, not 2.
     */
    val trimmedSchoolNameCodePointCount: Int
        get() = trimmedSchoolName.codePointCount(0, trimmedSchoolName.length)

    // The class name picker uses this sentinel value for the free-text option.
    val isCustomClassNameSelected: Boolean
        get() = selectedClassName == "__custom_class_name__"
    /**
     * A team uses teamName. Any other type uses the free text when the sentinel is picked, and
     * otherwise the preset suggestion.
     */
    val creationName: String
        get() = if (teamType == TeamType.team) {
            teamName
        } else if (isCustomClassNameSelected) {
            customClassName
        } else {
            selectedClassName
        }
    val trimmedCreationName: String
        get() = creationName.trim()
    val creationNameWeightedLength: Int
        get() = weightedNameLength(trimmedCreationName)
    val isCreationNameTooLong: Boolean
        get() = creationNameWeightedLength > TeamCreateMaxNameWeightedLength
    val nameLengthWarningMessage: String
        get() = "${teamTypeDisplayName(teamType)}名不能超过 24 个字符（中文按 3 个字符计算）。"

    /**
     * Only a typed field is rewritten. A preset suggestion is left unchanged, so the same instance
     * is returned.
     */
    fun withTrimmedCreationName(): TeamCreateUiState =
        if (teamType == TeamType.team) {
            copy(teamName = trimmedCreationName)
        } else if (isCustomClassNameSelected) {
            copy(customClassName = trimmedCreationName)
        } else {
            this
        }
}
