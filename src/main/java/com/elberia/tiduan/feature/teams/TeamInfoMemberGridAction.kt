/*
 * Lists the extra cells the team-info member grid can show. Each cell maps to a string-resource
 * label and a short text glyph drawn in place of an avatar.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.R

enum class TeamInfoMemberGridAction {
    Invite,
    AdminRemoval,
    OwnerManagement;

    fun labelRes(): Int =
        when (this) {
            Invite -> R.string.team_check_in_detail_invite_action
            AdminRemoval -> R.string.team_info_members_action_delete
            OwnerManagement -> R.string.team_info_members_action_manage
        }

    fun avatarGlyph(): String =
        when (this) {
            Invite -> "+"
            AdminRemoval -> "-"
            OwnerManagement -> "..."
        }
}
