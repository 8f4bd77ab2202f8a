/*
 * Class role of a team member; kotlinx decodes it through TeamMemberClassRoleSerializer rather
 * than by default enum names.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

@Serializable(with = TeamMemberClassRoleSerializer::class)
enum class TeamMemberClassRole {
    teacher,
    student,
    unknown,
}
