/*
 * Forwards a grade string to the profile edit view model's education-grade selection.
 */
package com.elberia.tiduan.feature.teams

internal class TeamProfileEditGradeSelector(
    private val viewModel: TeamProfileEditViewModel,
) : (String) -> Unit {
    override fun invoke(grade: String) {
        viewModel.selectEducationGrade(grade)
    }
}
