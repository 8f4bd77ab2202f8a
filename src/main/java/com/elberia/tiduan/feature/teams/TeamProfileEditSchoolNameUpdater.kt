/*
 * Forwards each school name string unchanged to the team profile edit view model.
 */
package com.elberia.tiduan.feature.teams

internal class TeamProfileEditSchoolNameUpdater(
    private val viewModel: TeamProfileEditViewModel,
) : (String) -> Unit {
    override fun invoke(schoolName: String) {
        viewModel.updateSchoolName(schoolName)
    }
}
