/*
 * Forwards each student number string untouched to the current-member edit view model's update
 * call.
 */
package com.elberia.tiduan.feature.teams

internal class TeamCurrentMemberStudentNumberUpdater(
    private val viewModel: TeamCurrentMemberEditViewModel,
) : (String) -> Unit {
    override fun invoke(number: String) {
        viewModel.updateStudentNumber(number)
    }
}
