/*
 * Forwards each student number string to the member-management view model, not the current-member
 * one.
 */
package com.elberia.tiduan.feature.teams

internal class TeamMemberStudentNumberUpdater(
    private val viewModel: TeamMemberManagementViewModel,
) : (String) -> Unit {
    override fun invoke(number: String) {
        viewModel.updateStudentNumber(number)
    }
}
