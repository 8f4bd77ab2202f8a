/*
 * Immutable text, invite code and file name needed to draw and save one invite image.
 */
package com.elberia.tiduan.feature.teams

data class TeamInviteImagePresentation(
    val displayName: String,
    val typeLabel: String,
    val inviteCode: String,
    val contentDescription: String,
    val fileName: String,
)
