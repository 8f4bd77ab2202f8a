package com.elberia.tiduan.core.team

/**
 * Every field is nullable, so any may be missing.
 */
internal data class NormalizedMemberProfile(
    val classRole: TeamMemberClassRole?,
    val displayName: String?,
    val studentNumber: String?
)
