/*
 * Callable object that forwards a back action to ProfileSetupViewModel.handleBack.
 */
package com.elberia.tiduan.feature.profile

internal class ProfileSetupBackReference(
    private val viewModel: ProfileSetupViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.handleBack()
    }
}
