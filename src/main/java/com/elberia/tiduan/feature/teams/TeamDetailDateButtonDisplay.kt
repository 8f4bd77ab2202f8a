/*
 * Models the date button's content as either a list of date shortcuts or one fixed date text, so
 * the two cases are handled exhaustively.
 */
package com.elberia.tiduan.feature.teams

sealed interface TeamDetailDateButtonDisplay {
    data class Shortcuts(
        val shortcuts: List<TeamDetailDateShortcutDisplay>,
    ) : TeamDetailDateButtonDisplay

    data class ConcreteDate(
        val text: String,
    ) : TeamDetailDateButtonDisplay
}
