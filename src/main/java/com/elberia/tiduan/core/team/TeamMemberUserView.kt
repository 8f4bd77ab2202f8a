/*
 * Immutable, kotlinx-serializable record of a team member's user profile, where both avatar fields
 * may be null.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

@Serializable
data class TeamMemberUserView(
    val avatarFileId: String?,
    val avatarUrl: String?,
    val email: String,
    val id: String,
    val isPendingDeletion: Boolean,
    val name: String,
)
