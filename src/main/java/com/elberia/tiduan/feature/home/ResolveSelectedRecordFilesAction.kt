/*
 * Adapts selected-record file resolution into a function value that forwards an integer slot to
 * the view model.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.feature.profile.ProfileViewModel

internal class ResolveSelectedRecordFilesAction(
    private val viewModel: ProfileViewModel
) : (Int) -> Unit {
    override fun invoke(slot: Int) = viewModel.resolveSelectedRecordFiles(slot)
}
