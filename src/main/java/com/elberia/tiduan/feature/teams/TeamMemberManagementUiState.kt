/*
 * Immutable state for a team member editing screen, holding current and initial role and number
 * values plus derived busy, saveable and changed flags.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamView

data class TeamMemberManagementUiState(
    val classRole: TeamMemberClassRole = TeamMemberClassRole.student,
    val completedTeam: TeamView? = null,
    val editKey: String? = null,
    val errorMessage: String? = null,
    val initialClassRole: TeamMemberClassRole = TeamMemberClassRole.student,
    val initialStudentNumber: String = "1",
    val mutatingAdminMemberId: String? = null,
    val removingMemberId: String? = null,
    val savingClassRoleMemberId: String? = null,
    val studentNumber: String = "1",
) {
    /**
     * True while any one of the three per-member id fields is non-null.
     */
    val isBusy: Boolean
        get() = mutatingAdminMemberId != null || removingMemberId != null || savingClassRoleMemberId != null

    /**
     * Requires a non-null editKey and no operation id set.
     */
    val canSaveClassRole: Boolean
        get() = !isBusy && editKey != null

    /**
     * Compares strings as-is, so studentNumber "01" against initial "1" counts as changed.
     */
    val isEditDirty: Boolean
        get() = classRole != initialClassRole || studentNumber != initialStudentNumber
}
