/*
 * A no-argument callback that forwards each call to ProfileViewModel.loadMoreStatsRecords.
 */
package com.elberia.tiduan.feature.profile

private class LoadMoreStatsRecordsFunction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreStatsRecords()
    }
}
