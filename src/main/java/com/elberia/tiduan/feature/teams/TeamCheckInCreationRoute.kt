/*
 * Pairs a creation mode with the team it targets, for the check-in creation screen.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamCheckInCreationRoute(
    val creationMode: TeamCheckInCreationMode,
    val selectedCheckInCreateTeamId: String
)

/**
 * Builds the route, mapping teamId onto the selected team field.
 */
internal fun teamCheckInCreationRoute(
    teamId: String,
    creationMode: TeamCheckInCreationMode
): TeamCheckInCreationRoute =
    TeamCheckInCreationRoute(
        creationMode = creationMode,
        selectedCheckInCreateTeamId = teamId
    )
