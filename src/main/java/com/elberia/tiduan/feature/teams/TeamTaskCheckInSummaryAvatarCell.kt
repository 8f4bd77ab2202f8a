/*
 * Describes one participant's avatar entry, where only the participant id and the glyph must be
 * supplied.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamTaskCheckInSummaryAvatarCell(
    val participantId: String,
    val avatarFileId: String? = null,
    val avatarUrl: String? = null,
    val displayName: String = "",
    val email: String = "",
    val glyph: String,
)
