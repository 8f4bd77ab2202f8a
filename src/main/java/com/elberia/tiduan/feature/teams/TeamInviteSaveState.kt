/*
 * Save progress: idle, then saving, then saved; a failed save goes back to idle.
 */
package com.elberia.tiduan.feature.teams

enum class TeamInviteSaveState {
    idle,
    saving,
    saved,
}
