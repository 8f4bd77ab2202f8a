/*
 * A no-argument callback that forwards each call to ProfileViewModel.loadSelectedRecordBestRecord.
 */
package com.elberia.tiduan.feature.profile

private class LoadSelectedRecordBestRecordFunction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadSelectedRecordBestRecord()
    }
}
