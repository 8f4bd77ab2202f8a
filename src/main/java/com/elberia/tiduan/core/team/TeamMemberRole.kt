/*
 * Member role within a team, serialized via TeamMemberRoleSerializer rather than by default enum
 * names.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

@Serializable(with = TeamMemberRoleSerializer::class)
enum class TeamMemberRole {
    owner,
    member,
    unknown,
}
