/*
 * Avatar grid for a team list card: its cells, an optional placeholder glyph and an accessibility
 * label.
 */
package com.elberia.tiduan.feature.teams

data class TeamListAvatarGridPresentation(
    val cells: List<TeamListAvatarCell>,
    val placeholderGlyph: String?,
    val accessibilityLabel: String,
)
