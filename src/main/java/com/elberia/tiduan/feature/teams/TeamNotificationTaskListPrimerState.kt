/*
 * UI state for the primer: the bound user, a pending check, and visibility.
 */
package com.elberia.tiduan.feature.teams

data class TeamNotificationTaskListPrimerState(
    val userId: String? = null,
    val isChecking: Boolean = false,
    val isVisible: Boolean = false
)
