package com.elberia.tiduan.feature.profile

/**
 * Forwards the String argument unchanged to reportAvatarPreparationError on the view model.
 */
private class ReportAvatarPreparationErrorFunction(private val viewModel: ProfileViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.reportAvatarPreparationError(p1)
    }
}
