/*
 * Holds the team plan list screen's state: tab, paging counters, loading and error flags, and the
 * plan being deleted.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView

data class TeamPlanListUiState(
    val teamId: String? = null,
    val selectedTab: TeamPlanListTab = TeamPlanListTab.current,
    val errorMessage: String? = null,
    val deleteErrorMessage: String? = null,
    val deletingPlanId: String? = null,
    val isLoading: Boolean = false,
    val page: Int = 0,
    val plans: List<TiduanCheckInPlanView> = emptyList(),
    val total: Int = 0,
    val totalPages: Int = 0,
) {
    /**
     * For example, page 2 with totalPages 3 gives true, and totalPages 0 always gives false.
     */
    val canLoadMore: Boolean
        get() = totalPages > 0 && page < totalPages

    val isEmpty: Boolean
        get() = !isLoading && errorMessage == null && plans.isEmpty()

    val isDeleting: Boolean
        get() = deletingPlanId != null
}
