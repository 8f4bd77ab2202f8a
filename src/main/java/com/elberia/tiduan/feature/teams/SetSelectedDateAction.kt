/*
 * A callback that takes a date string and passes it unchanged to setSelectedDate.
 */
package com.elberia.tiduan.feature.teams

internal class SetSelectedDateAction(
    private val viewModel: TeamCheckInDetailViewModel
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setSelectedDate(value)
}
