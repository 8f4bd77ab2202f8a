/*
 * Adapts the view model's selected-record best-record loading into a no-argument function value.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.feature.profile.ProfileViewModel

internal class LoadSelectedRecordBestRecordAction(
    private val viewModel: ProfileViewModel
) : () -> Unit {
    override fun invoke() = viewModel.loadSelectedRecordBestRecord()
}
