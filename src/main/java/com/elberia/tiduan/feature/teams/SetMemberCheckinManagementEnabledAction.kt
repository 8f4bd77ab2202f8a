/*
 * Passes each boolean it receives straight to setMemberCheckinManagementEnabled on the invite
 * settings view model, as a one-argument callback.
 */
package com.elberia.tiduan.feature.teams

private class SetMemberCheckinManagementEnabledAction(private val viewModel: TeamInviteSettingsViewModel) : Function1<Boolean, Unit> {
  public override fun invoke(enabled: Boolean) {
    viewModel.setMemberCheckinManagementEnabled(enabled)
  }
}
