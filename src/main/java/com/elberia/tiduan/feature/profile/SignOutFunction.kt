/*
 * A no-argument callback that forwards each call to ProfileViewModel.signOut.
 */
package com.elberia.tiduan.feature.profile

private class SignOutFunction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.signOut()
    }
}
