/*
 * Result that pairs whether submission is allowed with an optional reason it is blocked.
 */
package com.elberia.tiduan.feature.teams

data class TeamTaskSubmitAvailability(
    val canSubmit: Boolean,
    val reason: TeamTaskSubmitDisabledReason?,
)
