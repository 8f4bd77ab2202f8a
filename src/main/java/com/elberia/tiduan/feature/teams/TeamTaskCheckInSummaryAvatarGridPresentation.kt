/*
 * Wraps the list of avatar cells for the check-in summary grid.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamTaskCheckInSummaryAvatarGridPresentation(
    val cells: List<TeamTaskCheckInSummaryAvatarCell>,
)
