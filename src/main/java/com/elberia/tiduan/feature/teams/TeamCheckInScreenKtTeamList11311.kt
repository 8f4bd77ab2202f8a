/*
 * Binds one team to a selection callback, so that invoking it reports that team's id to
 * onSelectTeam.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamView

internal class TeamCheckInScreenKtTeamList11311(private val onSelectTeam: (String) -> Unit, private val team: TeamView) : Function0<Unit> {
  public override fun invoke() {
    onSelectTeam(team.id)
  }
}
