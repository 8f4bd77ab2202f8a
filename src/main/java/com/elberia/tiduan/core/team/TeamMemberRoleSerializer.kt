/*
 * Plugs TeamMemberRole into the shared Tiduan enum serializer with its wire names.
 */
package com.elberia.tiduan.core.team

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

/**
 * Owner and member are mapped by string; unknown is given only as the separate fallback value.
 */
object TeamMemberRoleSerializer : TiduanUnknownEnumSerializer<TeamMemberRole>(
    name = "TeamMemberRole",
    knownValues = mapOf(
        "owner" to TeamMemberRole.owner,
        "member" to TeamMemberRole.member,
    ),
    unknown = TeamMemberRole.unknown,
)
