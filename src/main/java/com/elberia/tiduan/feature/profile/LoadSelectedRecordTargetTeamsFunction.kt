/*
 * A no-argument callback that forwards each call to
 * ProfileViewModel.loadSelectedRecordTargetTeams.
 */
package com.elberia.tiduan.feature.profile

private class LoadSelectedRecordTargetTeamsFunction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadSelectedRecordTargetTeams()
    }
}
