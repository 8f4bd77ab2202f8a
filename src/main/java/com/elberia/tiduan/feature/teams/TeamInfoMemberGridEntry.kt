/*
 * Represents one grid cell, either a member or an action, so one list can mix both kinds.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberView

sealed class TeamInfoMemberGridEntry {
    data class Member(val member: TeamMemberView) : TeamInfoMemberGridEntry()
    data class Action(val action: TeamInfoMemberGridAction) : TeamInfoMemberGridEntry()
}
