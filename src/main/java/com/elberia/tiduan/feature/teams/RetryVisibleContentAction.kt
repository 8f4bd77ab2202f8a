/*
 * A no-argument callback that calls retryVisibleContent on the held view model.
 */
package com.elberia.tiduan.feature.teams

internal class RetryVisibleContentAction(
    private val viewModel: TeamCheckInDetailViewModel
) : () -> Unit {
    override fun invoke() = viewModel.retryVisibleContent()
}
