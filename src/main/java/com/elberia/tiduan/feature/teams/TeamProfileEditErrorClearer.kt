/*
 * No-argument callback that clears the team profile edit view model's error.
 */
package com.elberia.tiduan.feature.teams

internal class TeamProfileEditErrorClearer(
    private val viewModel: TeamProfileEditViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
