/*
 * Adapts the invite settings view model's clearError into a no-argument callback.
 */
package com.elberia.tiduan.feature.teams

private class InviteSettingsClearErrorAction(private val viewModel: TeamInviteSettingsViewModel) : Function0<Unit> {
  public override fun invoke() {
    viewModel.clearError()
  }
}
