/*
 * Tags which fact a team list card info item's text shows.
 */
package com.elberia.tiduan.feature.teams

enum class TeamListCardInfoKind {
    School,
    Grade,
    MemberCount,
    InviteCode,
}
