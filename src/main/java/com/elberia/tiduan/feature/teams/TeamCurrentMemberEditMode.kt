/*
 * Selects which field of the current member an edit targets.
 */
package com.elberia.tiduan.feature.teams

internal enum class TeamCurrentMemberEditMode {
    nickname,
    classRole,
}
