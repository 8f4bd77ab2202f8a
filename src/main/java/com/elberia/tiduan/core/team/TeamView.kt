/*
 * Holds one team's state as an immutable record that kotlinx.serialization encodes and decodes,
 * with members nested as a list and member-limit tier and team type converted by their named
 * serializers.
 */
package com.elberia.tiduan.core.team

import com.elberia.tiduan.core.auth.EducationGradeView
import kotlinx.serialization.Serializable

/**
 * No property has a default, so under default settings every field, the nullable ones included,
 * must appear in decoded input.
 */
@Serializable
data class TeamView(
    val avatarFileId: String?,
    val avatarUrl: String?,
    val createdAt: String,
    val creatorUserId: String,
    val description: String,
    val educationGrade: EducationGradeView?,
    val id: String,
    val inviteCode: String,
    val inviteJoinEnabled: Boolean,
    val memberCheckinManagementEnabled: Boolean,
    val memberLimit: Int,
    @Serializable(with = TeamMemberLimitTierSerializer::class)
    val memberLimitTier: TeamMemberLimitTier,
    val members: List<TeamMemberView>,
    val name: String,
    val schoolName: String?,
    @Serializable(with = TeamTypeSerializer::class)
    val teamType: TeamType,
    val updatedAt: String,
)
