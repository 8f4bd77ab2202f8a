/*
 * Holds one member's avatar cell; only memberId and glyph lack defaults and must always be given.
 */
package com.elberia.tiduan.feature.teams

data class TeamFreeCheckInMemberAvatarCell(
    val memberId: String,
    val avatarFileId: String? = null,
    val avatarUrl: String? = null,
    val displayName: String = "",
    val email: String = "",
    val glyph: String,
)
