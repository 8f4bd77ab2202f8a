/*
 * Adapts loading of edit check-in candidates into a function value whose Boolean argument the view
 * model receives unchanged.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.feature.profile.ProfileViewModel

internal class LoadSelectedRecordEditCheckinCandidatesAction(
    private val viewModel: ProfileViewModel
) : (Boolean) -> Unit {
    override fun invoke(select: Boolean) =
        viewModel.loadSelectedRecordEditCheckinCandidates(select)
}
