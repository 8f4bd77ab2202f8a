/*
 * A one-Boolean callback that passes the refresh flag to ProfileViewModel.loadStats.
 */
package com.elberia.tiduan.feature.profile

private class LoadStatsFunction(private val viewModel: ProfileViewModel) : (Boolean) -> Unit {
    override fun invoke(refresh: Boolean) {
        viewModel.loadStats(refresh)
    }
}
