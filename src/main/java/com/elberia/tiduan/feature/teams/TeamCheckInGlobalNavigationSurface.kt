/*
 * Names where the team check-in global navigation appears, or Hidden when it does not.
 */
package com.elberia.tiduan.feature.teams

enum class TeamCheckInGlobalNavigationSurface {
    TeamList,
    TeamRecordList,
    Hidden,
}
