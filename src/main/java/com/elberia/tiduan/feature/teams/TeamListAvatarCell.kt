/*
 * One member's avatar cell: a text glyph and an optional avatar file id and URL.
 */
package com.elberia.tiduan.feature.teams

data class TeamListAvatarCell(
    val memberId: String,
    val glyph: String,
    val avatarFileId: String?,
    val avatarUrl: String?,
)
