/*
 * Another no-argument callback that forwards each call to ProfileViewModel.loadMoreStatsRecords.
 */
package com.elberia.tiduan.feature.profile

private class LoadMoreStatsRecordsFunction2(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreStatsRecords()
    }
}
