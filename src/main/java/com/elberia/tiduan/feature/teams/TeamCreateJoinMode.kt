/*
 * Enum with two constants, create and join, for choosing team creation or joining.
 */
package com.elberia.tiduan.feature.teams

enum class TeamCreateJoinMode {
    create,
    join
}
