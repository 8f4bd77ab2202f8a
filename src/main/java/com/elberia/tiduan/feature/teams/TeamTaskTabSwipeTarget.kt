/*
 * Swipe outcome: a change in day offset plus the tab selection to apply.
 */
package com.elberia.tiduan.feature.teams

data class TeamTaskTabSwipeTarget(
    val dayOffsetDelta: Int,
    val selection: TeamTaskTabSelectionIntent,
)
