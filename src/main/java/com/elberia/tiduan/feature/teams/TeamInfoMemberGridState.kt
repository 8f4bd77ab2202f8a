/*
 * Holds both grid layouts and whether the collapsed one trims members.
 */
package com.elberia.tiduan.feature.teams

data class TeamInfoMemberGridState(
    val collapsedEntries: List<TeamInfoMemberGridEntry>,
    val expandedEntries: List<TeamInfoMemberGridEntry>,
    val isOverflowing: Boolean,
)
