/*
 * Holds a pending check-in avatar's optional file id and URL, plus its glyph.
 */
package com.elberia.tiduan.feature.home

data class TiduanHomePendingCheckInAvatarCell(
    val avatarFileId: String?,
    val avatarUrl: String?,
    val glyph: String
)
