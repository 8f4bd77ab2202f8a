/*
 * No-argument callback that calls clearError on the member-management view model.
 */
package com.elberia.tiduan.feature.teams

internal class TeamMemberManagementErrorClearer(
    private val viewModel: TeamMemberManagementViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
