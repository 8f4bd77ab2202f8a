/*
 * A no-argument callback that forwards each call to ProfileViewModel.requestAccountDeletion.
 */
package com.elberia.tiduan.feature.profile

private class RequestAccountDeletionFunction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.requestAccountDeletion()
    }
}
