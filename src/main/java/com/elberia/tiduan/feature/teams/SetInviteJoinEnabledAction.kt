/*
 * Passes each boolean it receives straight to the invite settings view model's
 * setInviteJoinEnabled.
 */
package com.elberia.tiduan.feature.teams

private class SetInviteJoinEnabledAction(private val viewModel: TeamInviteSettingsViewModel) : Function1<Boolean, Unit> {
  public override fun invoke(enabled: Boolean) {
    viewModel.setInviteJoinEnabled(enabled)
  }
}
