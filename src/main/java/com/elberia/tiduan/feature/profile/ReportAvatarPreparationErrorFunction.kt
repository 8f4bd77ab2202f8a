/*
 * A String callback that passes the message unchanged to
 * ProfileViewModel.reportAvatarPreparationError.
 */
package com.elberia.tiduan.feature.profile

private class ReportAvatarPreparationErrorFunction(private val viewModel: ProfileViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        viewModel.reportAvatarPreparationError(message)
    }
}
