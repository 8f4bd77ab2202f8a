/*
 * Holds the team plan preview state; the preview counts as empty only once loading has ended
 * without an error and no plans arrived.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView

data class TeamPlanPreviewUiState(
    val teamId: String? = null,
    val errorMessage: String? = null,
    val isLoading: Boolean = false,
    val plans: List<TiduanCheckInPlanView> = emptyList(),
) {
    val isEmpty: Boolean
        get() = !isLoading && errorMessage == null && plans.isEmpty()
}
