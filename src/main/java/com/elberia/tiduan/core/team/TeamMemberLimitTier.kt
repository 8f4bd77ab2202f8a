/*
 * Member limit tier, serialized through TeamMemberLimitTierSerializer instead of default enum
 * handling.
 */
package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

@Serializable(with = TeamMemberLimitTierSerializer::class)
enum class TeamMemberLimitTier {
    free,
    vip,
    unknown,
}
