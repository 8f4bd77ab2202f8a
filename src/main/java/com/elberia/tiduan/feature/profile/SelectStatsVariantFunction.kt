/*
 * A String callback that passes the variant id to ProfileViewModel.selectStatsVariant.
 */
package com.elberia.tiduan.feature.profile

private class SelectStatsVariantFunction(private val viewModel: ProfileViewModel) : (String) -> Unit {
    override fun invoke(variantId: String) {
        viewModel.selectStatsVariant(variantId)
    }
}
