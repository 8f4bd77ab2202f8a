/*
 * A one-Boolean callback that passes the force flag unchanged to
 * ProfileViewModel.loadSelectedRecordEditCheckinCandidates.
 */
package com.elberia.tiduan.feature.profile

private class LoadSelectedRecordEditCheckinCandidatesFunction(private val viewModel: ProfileViewModel) : (Boolean) -> Unit {
    override fun invoke(force: Boolean) {
        viewModel.loadSelectedRecordEditCheckinCandidates(force)
    }
}
