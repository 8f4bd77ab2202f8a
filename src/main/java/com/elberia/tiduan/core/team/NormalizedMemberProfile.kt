package com.elberia.tiduan.core.team

/**
 * Private to this file, and every field is nullable, so any may be missing.
 */
private data class NormalizedMemberProfile(
    val classRole: TeamMemberClassRole?,
    val displayName: String?,
    val studentNumber: String?
)
