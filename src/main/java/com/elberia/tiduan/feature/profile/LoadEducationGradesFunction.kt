/*
 * A no-argument callback that forwards each call to ProfileViewModel.loadEducationGrades.
 */
package com.elberia.tiduan.feature.profile

private class LoadEducationGradesFunction(private val viewModel: ProfileViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadEducationGrades()
    }
}
