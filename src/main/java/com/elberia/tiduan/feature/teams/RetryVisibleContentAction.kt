package com.elberia.tiduan.feature.teams

/**
 * No-arg callback bound to the held view model's retryVisibleContent.
 */
private class RetryVisibleContentAction(
    private val viewModel: TeamCheckInDetailViewModel
) : () -> Unit {
    override fun invoke() = viewModel.retryVisibleContent()
}
