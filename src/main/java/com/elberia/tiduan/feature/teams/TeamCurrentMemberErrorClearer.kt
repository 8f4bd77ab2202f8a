/*
 * Exposes the current-member edit view model's error clearing as a no-argument callback.
 */
package com.elberia.tiduan.feature.teams

internal class TeamCurrentMemberErrorClearer(
    private val viewModel: TeamCurrentMemberEditViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
