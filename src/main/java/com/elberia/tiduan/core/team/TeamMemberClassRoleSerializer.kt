/*
 * Configures the shared Tiduan enum serializer for TeamMemberClassRole with its known wire
 * strings.
 */
package com.elberia.tiduan.core.team

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

/**
 * Only teacher and student are listed by string; unknown has no string entry and is supplied
 * separately as the fallback constant.
 */
object TeamMemberClassRoleSerializer : TiduanUnknownEnumSerializer<TeamMemberClassRole>(
    name = "TeamMemberClassRole",
    knownValues = mapOf(
        "teacher" to TeamMemberClassRole.teacher,
        "student" to TeamMemberClassRole.student,
    ),
    unknown = TeamMemberClassRole.unknown,
)
