/*
 * Holds the edit form for the current member. Each editable field keeps its initial value, which
 * isDirty compares against.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamView

data class TeamCurrentMemberEditUiState(
    val classRole: TeamMemberClassRole = TeamMemberClassRole.student,
    val completedTeam: TeamView? = null,
    val editKey: String? = null,
    val errorMessage: String? = null,
    val initialClassRole: TeamMemberClassRole = TeamMemberClassRole.student,
    val initialNickname: String = "",
    val initialStudentNumber: String = "1",
    val isSaving: Boolean = false,
    val nickname: String = "",
    val studentNumber: String = "1",
) {
    val isDirty: Boolean
        get() =
            nickname != initialNickname ||
                classRole != initialClassRole ||
                studentNumber != initialStudentNumber
    /**
     * Needs an editKey and no save in flight. It does not check isDirty, so unchanged values can
     * still be saved.
     */
    val canSave: Boolean
        get() = !isSaving && editKey != null
}
