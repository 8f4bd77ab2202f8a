/*
 * Immutable holder of four raw text inputs, kept as unparsed strings.
 */
package com.elberia.tiduan.feature.teams

data class TeamTaskNoMediaSubmitDraft(
    val matchScoreAgainstText: String = "",
    val matchScoreForText: String = "",
    val note: String = "",
    val resultValue: String = "",
)
