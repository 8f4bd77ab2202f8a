/*
 * Forwards the team id and flag, unchanged, to the membership view model's loadTeamMembership as a
 * two-argument callback.
 */
package com.elberia.tiduan.feature.teams

private class LoadTeamMembershipAction(private val viewModel: TiduanMembershipViewModel) : Function2<String, Boolean, Unit> {
  public override fun invoke(teamId: String, enabled: Boolean) {
    viewModel.loadTeamMembership(teamId, enabled)
  }
}
