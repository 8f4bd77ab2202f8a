/*
 * Bundles the member count, the team type name and the avatar grid into one member summary.
 */
package com.elberia.tiduan.feature.teams

data class TeamFreeCheckInMemberSummaryPresentation(
    val memberCount: Int,
    val teamTypeName: String,
    val avatarGrid: TeamFreeCheckInMemberAvatarGridPresentation,
)
