/*
 * Self status on a pending summary: checked in, not started, or pending with an optional action.
 */
package com.elberia.tiduan.feature.teams

internal sealed class TeamTaskCheckInSummarySelfStatus {
    data class pending(val action: TeamTaskCheckInCardAction?) : TeamTaskCheckInSummarySelfStatus()
    data object checkedIn : TeamTaskCheckInSummarySelfStatus()
    data object notStarted : TeamTaskCheckInSummarySelfStatus()
}
