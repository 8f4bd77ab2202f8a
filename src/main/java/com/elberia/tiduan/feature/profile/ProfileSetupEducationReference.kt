/*
 * Callable object that passes a chosen education grade string to the setup view model's
 * selectEducationGrade.
 */
package com.elberia.tiduan.feature.profile

internal class ProfileSetupEducationReference(
    private val viewModel: ProfileSetupViewModel
) : (String) -> Unit {
    override fun invoke(grade: String) {
        viewModel.selectEducationGrade(grade)
    }
}
