/*
 * Reasons a task submission can be disabled, carried by TeamTaskSubmitAvailability.
 */
package com.elberia.tiduan.feature.teams

enum class TeamTaskSubmitDisabledReason {
    loading,
    ended,
    notParticipant,
    completed,
    mediaRequired,
}
