/*
 * Which tab to select: the first, the last, or the one at a given index.
 */
package com.elberia.tiduan.feature.teams

sealed interface TeamTaskTabSelectionIntent {
    data object First : TeamTaskTabSelectionIntent

    data class Index(val index: Int) : TeamTaskTabSelectionIntent

    data object Last : TeamTaskTabSelectionIntent
}
