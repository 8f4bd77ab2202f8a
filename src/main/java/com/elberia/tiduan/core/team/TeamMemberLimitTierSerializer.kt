/*
 * Binds TeamMemberLimitTier to the shared Tiduan enum serializer with its wire names.
 */
package com.elberia.tiduan.core.team

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

/**
 * The map lists free and vip; unknown has no string entry and is passed separately as the
 * fallback.
 */
object TeamMemberLimitTierSerializer : TiduanUnknownEnumSerializer<TeamMemberLimitTier>(
    name = "TeamMemberLimitTier",
    knownValues = mapOf(
        "free" to TeamMemberLimitTier.free,
        "vip" to TeamMemberLimitTier.vip,
    ),
    unknown = TeamMemberLimitTier.unknown,
)
