/*
 * Holds one member's avatar sources, name, email and fallback glyph, identified by key.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamAvatarSummaryCell(
    val key: String,
    val avatarFileId: String?,
    val avatarUrl: String?,
    val displayName: String,
    val email: String,
    val glyph: String
)
