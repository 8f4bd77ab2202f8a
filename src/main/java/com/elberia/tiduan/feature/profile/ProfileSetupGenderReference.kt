/*
 * Callable object that forwards a selected UserGender to ProfileSetupViewModel.selectGender
 * wherever a (UserGender) -> Unit handler is expected.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.UserGender

internal class ProfileSetupGenderReference(
    private val viewModel: ProfileSetupViewModel
) : (UserGender) -> Unit {
    override fun invoke(gender: UserGender) {
        viewModel.selectGender(gender)
    }
}
