/*
 * Gathers the check-in summary's data into one value, where only the self status may be null.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamTaskCheckInSummaryPresentation(
    val style: TeamTaskCheckInSummaryStyle,
    val count: Int,
    val titleText: String,
    val subtitleText: String,
    val selfStatus: TeamTaskCheckInSummarySelfStatus?,
    val avatarGrid: TeamTaskCheckInSummaryAvatarGridPresentation,
)
