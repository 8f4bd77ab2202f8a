/*
 * Groups a preview result's title, type text, info items, a separate invite-code item and an
 * avatar grid into one immutable value.
 */
package com.elberia.tiduan.feature.teams

data class TeamPreviewResultPresentation(
    val title: String,
    val typeText: String,
    val infoItems: List<TeamListCardInfoItem>,
    val inviteCodeItem: TeamListCardInfoItem,
    val avatarGrid: TeamListAvatarGridPresentation,
)
