package com.elberia.tiduan.core.team

import kotlinx.serialization.Serializable

/**
 * Decoded through TeamTypeSerializer; unknown has no wire string of its own.
 */
@Serializable(with = TeamTypeSerializer::class)
enum class TeamType {
    team,
    class_,
    unknown,
}
