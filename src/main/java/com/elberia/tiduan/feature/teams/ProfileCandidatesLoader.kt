/*
 * Lets callers holding a Boolean callback reach the profile view model, passing each flag through
 * unchanged.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.feature.profile.ProfileViewModel

internal class ProfileCandidatesLoader(
    private val viewModel: ProfileViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.loadSelectedRecordEditCheckinCandidates(value)
    }
}
