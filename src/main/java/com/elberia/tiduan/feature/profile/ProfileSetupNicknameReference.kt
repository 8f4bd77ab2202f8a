/*
 * Callable object that forwards each nickname text change to ProfileSetupViewModel.updateNickname,
 * with no validation at this point.
 */
package com.elberia.tiduan.feature.profile

internal class ProfileSetupNicknameReference(
    private val viewModel: ProfileSetupViewModel
) : (String) -> Unit {
    override fun invoke(nickname: String) {
        viewModel.updateNickname(nickname)
    }
}
