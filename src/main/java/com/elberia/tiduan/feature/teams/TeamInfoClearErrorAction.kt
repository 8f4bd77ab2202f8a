/*
 * Adapts TeamInfoViewModel.clearError into a no-argument callback that clears its error when
 * invoked.
 */
package com.elberia.tiduan.feature.teams

internal class TeamInfoClearErrorAction(private val viewModel: TeamInfoViewModel) : Function0<Unit> {
  public override fun invoke() {
    viewModel.clearError()
  }
}
