/*
 * Serializable preview of a team reached by invite code, with its identity, type, school, grade,
 * members and an optional current member.
 */
package com.elberia.tiduan.core.team

import com.elberia.tiduan.core.auth.EducationGradeView
import kotlinx.serialization.Serializable

/**
 * Only currentMember has a default, so it alone may be left out when decoding.
 */
@Serializable
data class TeamPreviewByInviteCodeResponse(
    val currentMember: TeamMemberView? = null,
    val educationGrade: EducationGradeView?,
    val members: List<TeamMemberView>,
    val name: String,
    val schoolName: String?,
    val teamId: String,
    @Serializable(with = TeamTypeSerializer::class)
    val teamType: TeamType,
)
