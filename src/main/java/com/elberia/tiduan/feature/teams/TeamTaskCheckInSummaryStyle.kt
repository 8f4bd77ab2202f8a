/*
 * Chooses whether the summary card lists pending members or checked-in members.
 */
package com.elberia.tiduan.feature.teams

enum class TeamTaskCheckInSummaryStyle {
    pending,
    completed
}
