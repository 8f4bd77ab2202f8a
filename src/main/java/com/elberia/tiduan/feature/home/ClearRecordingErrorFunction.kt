/*
 * Adapts the view model's recording error clearing into a no-argument callback.
 */
package com.elberia.tiduan.feature.home

internal class ClearRecordingErrorFunction(
    private val viewModel: TiduanHomeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearRecordingError()
    }
}
