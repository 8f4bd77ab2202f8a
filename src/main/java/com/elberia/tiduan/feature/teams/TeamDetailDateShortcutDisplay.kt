/*
 * Describes one date shortcut: its date string, visible title and selected state.
 */
package com.elberia.tiduan.feature.teams

data class TeamDetailDateShortcutDisplay(
    val dateString: String,
    val title: String,
    val isSelected: Boolean,
)
