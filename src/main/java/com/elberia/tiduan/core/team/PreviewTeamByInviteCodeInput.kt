/*
 * Kotlinx-serializable value wrapping one invite code string, with no validation applied.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

@Serializable
data class PreviewTeamByInviteCodeInput(
    val inviteCode: String
)
