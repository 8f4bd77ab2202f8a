/*
 * Forwards a possibly null date string to the view model's activity date selection.
 */
package com.elberia.tiduan.feature.home

internal class SelectActivityDateFunction(
    private val viewModel: TiduanHomeViewModel
) : (String?) -> Unit {
    override fun invoke(date: String?) {
        viewModel.selectActivityDate(date)
    }
}
