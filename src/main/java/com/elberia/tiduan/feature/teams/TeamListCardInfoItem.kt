/*
 * One piece of text on a team list card, tagged with its kind.
 */
package com.elberia.tiduan.feature.teams

data class TeamListCardInfoItem(
    val kind: TeamListCardInfoKind,
    val text: String,
)
