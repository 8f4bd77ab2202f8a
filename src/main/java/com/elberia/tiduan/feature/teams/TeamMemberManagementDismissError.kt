/*
 * No-argument callback clearing the member-management view model's error, identical in effect to
 * TeamMemberManagementErrorClearer.
 */
package com.elberia.tiduan.feature.teams

internal class TeamMemberManagementDismissError(
    private val viewModel: TeamMemberManagementViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
