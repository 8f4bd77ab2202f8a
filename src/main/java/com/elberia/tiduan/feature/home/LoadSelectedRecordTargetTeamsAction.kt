/*
 * Adapts the view model's selected-record target-team loading into a no-argument function value.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.feature.profile.ProfileViewModel

internal class LoadSelectedRecordTargetTeamsAction(
    private val viewModel: ProfileViewModel
) : () -> Unit {
    override fun invoke() = viewModel.loadSelectedRecordTargetTeams()
}
