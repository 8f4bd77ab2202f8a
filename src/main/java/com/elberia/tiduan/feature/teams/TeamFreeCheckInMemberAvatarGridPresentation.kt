/*
 * Wraps the ordered list of avatar cells that make up the member grid.
 */
package com.elberia.tiduan.feature.teams

data class TeamFreeCheckInMemberAvatarGridPresentation(
    val cells: List<TeamFreeCheckInMemberAvatarCell>,
)
