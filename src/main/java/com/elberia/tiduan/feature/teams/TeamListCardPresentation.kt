/*
 * Immutable display model for one team list card, built by teamListCardPresentation from a
 * TeamView.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamListCardPresentation(
    val title: String,
    val description: String?,
    val pendingCheckInBadgeText: String?,
    val infoItems: List<TeamListCardInfoItem>,
    val inviteCodeItem: TeamListCardInfoItem,
    val avatarGrid: TeamListAvatarGridPresentation,
)
