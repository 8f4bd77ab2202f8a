/*
 * Two dialog states: the invite itself, or a notice that joining is closed.
 */
package com.elberia.tiduan.feature.teams

enum class TeamInviteDialogState {
    invite,
    closedNotice,
}
