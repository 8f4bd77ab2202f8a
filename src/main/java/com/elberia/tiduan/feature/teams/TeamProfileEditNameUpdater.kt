/*
 * Forwards each name string unchanged to the team profile edit view model.
 */
package com.elberia.tiduan.feature.teams

internal class TeamProfileEditNameUpdater(
    private val viewModel: TeamProfileEditViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.updateName(name)
    }
}
