/*
 * Same effect as TeamCurrentMemberErrorClearer: a no-argument callback calling the edit view
 * model's clearError.
 */
package com.elberia.tiduan.feature.teams

internal class TeamCurrentMemberErrorDismisser(
    private val viewModel: TeamCurrentMemberEditViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
