/*
 * Holds two lists of display strings for one member row: badge texts and detail lines.
 */
package com.elberia.tiduan.feature.teams

data class TeamTransferMemberRowContent(
    val badgeTexts: List<String>,
    val detailLines: List<String>,
)
