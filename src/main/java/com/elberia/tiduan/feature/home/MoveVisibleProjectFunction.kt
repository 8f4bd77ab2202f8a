/*
 * Passes the from and to positions on to the view model's visible-project move.
 */
package com.elberia.tiduan.feature.home

internal class MoveVisibleProjectFunction(
    private val viewModel: TiduanHomeViewModel
) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        viewModel.moveVisibleProject(from, to)
    }
}
