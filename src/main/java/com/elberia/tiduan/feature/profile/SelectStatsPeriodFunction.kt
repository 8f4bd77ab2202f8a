/*
 * A callback that passes the chosen stats period unchanged to ProfileViewModel.selectStatsPeriod.
 */
package com.elberia.tiduan.feature.profile

private class SelectStatsPeriodFunction(private val viewModel: ProfileViewModel) : (ProfileStatsPeriod) -> Unit {
    override fun invoke(period: ProfileStatsPeriod) {
        viewModel.selectStatsPeriod(period)
    }
}
