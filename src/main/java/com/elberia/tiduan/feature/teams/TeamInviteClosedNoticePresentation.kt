/*
 * Holds a notice message and whether to offer an open-settings action.
 */
package com.elberia.tiduan.feature.teams

data class TeamInviteClosedNoticePresentation(
    val message: String,
    val showOpenSettingsAction: Boolean
)
