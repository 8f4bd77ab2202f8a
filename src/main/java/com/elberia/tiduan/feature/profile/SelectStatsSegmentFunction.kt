/*
 * A callback that passes the chosen stats segment unchanged to
 * ProfileViewModel.selectStatsSegment.
 */
package com.elberia.tiduan.feature.profile

private class SelectStatsSegmentFunction(private val viewModel: ProfileViewModel) : (ProfileStatsSegment) -> Unit {
    override fun invoke(segment: ProfileStatsSegment) {
        viewModel.selectStatsSegment(segment)
    }
}
