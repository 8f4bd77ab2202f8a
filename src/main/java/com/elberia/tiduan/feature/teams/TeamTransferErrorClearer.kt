/*
 * No-argument callback that clears the team transfer view model's error.
 */
package com.elberia.tiduan.feature.teams

internal class TeamTransferErrorClearer(
    private val viewModel: TeamTransferViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
