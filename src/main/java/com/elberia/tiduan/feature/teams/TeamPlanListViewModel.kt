/*
 * Holds the screen state for a team's check-in plans: a short preview of active plans from today
 * onward, and a paged, tabbed full list that also tracks deleting a plan. Every public call reads
 * the current state, returns early or sets a loading state right away, then launches a coroutine
 * on viewModelScope that calls the repository and writes the result back with update. Preview,
 * list and delete each keep their own Job, and a new load of one kind cancels the previous one of
 * that kind. A successful delete forces a list refresh on the same tab.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeamPlanListViewModel @Inject constructor(
    private val checkInRepository: TiduanCheckInRepository
) : ViewModel() {
    /**
     * Single mutable source of state; the UI observes only the read-only uiState view of it.
     */
    private val mutableUiState = MutableStateFlow(TeamPlanUiState())
    val uiState: StateFlow<TeamPlanUiState> = mutableUiState.asStateFlow()

    /**
     * One job per kind of request, so cancelling a preview load never touches a running list load
     * or delete.
     */
    private var previewJob: Job? = null
    private var listJob: Job? = null
    private var deleteJob: Job? = null

    /**
     * The team id is trimmed first, so "abc " and "abc" count as the same team. A non-forced call
     * for the team already loading returns early; once loaded, each call fetches again.
     */
    fun loadPreview(teamId: String, force: Boolean = false) {
        val normalizedTeamId = teamId.trim()
        if (normalizedTeamId.isEmpty()) {
            mutableUiState.update {
                it.copy(preview = TeamPlanPreviewUiState(errorMessage = BlankTeamIdMessage))
            }
            return
        }
        val currentPreview = mutableUiState.value.preview
        if (!force && currentPreview.teamId == normalizedTeamId && currentPreview.isLoading) {
            return
        }
        previewJob?.cancel()
        mutableUiState.update {
            it.copy(
                preview = if (currentPreview.teamId == normalizedTeamId) {
                    currentPreview.copy(isLoading = true, errorMessage = null)
                } else {
                    TeamPlanPreviewUiState(isLoading = true, teamId = normalizedTeamId)
                }
            )
        }
        previewJob = viewModelScope.launch {
            runCatching {
                // The preview asks for page 1 with pageSize 3 of active plans from today's
                // Shanghai date onward.
                checkInRepository.listPlans(
                    teamId = normalizedTeamId,
                    fromDate = currentShanghaiLocalDateString(),
                    status = TiduanCheckInPlanStatus.active,
                    page = 1,
                    pageSize = 3
                ).plans
            }
                .onSuccess { plans ->
                    mutableUiState.update {
                        // Builds a new preview from the team id and plans instead of copying, so
                        // every other field takes its constructor default.
                        it.copy(
                            preview = TeamPlanPreviewUiState(
                                teamId = normalizedTeamId,
                                plans = plans
                            )
                        )
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // The rethrow just above stops a job cancelled by a newer call from being
                    // shown as an error, since runCatching also catches CancellationException.
                    mutableUiState.update {
                        it.copy(
                            preview = TeamPlanPreviewUiState(
                                teamId = normalizedTeamId,
                                errorMessage = throwable.toUserMessage()
                            )
                        )
                    }
                }
        }
    }

    /**
     * Skips the load only when the same team already has plans and no error, so an empty or failed
     * list is fetched again even without force.
     */
    fun showAllPlans(teamId: String, force: Boolean = false) {
        val normalizedTeamId = teamId.trim()
        if (normalizedTeamId.isEmpty()) {
            mutableUiState.update {
                it.copy(list = TeamPlanListUiState(errorMessage = BlankTeamIdMessage))
            }
            return
        }
        val currentList = mutableUiState.value.list
        if (!force &&
            currentList.teamId == normalizedTeamId &&
            currentList.plans.isNotEmpty() &&
            currentList.errorMessage == null
        ) {
            return
        }
        // The selected tab carries over only for the same team; another team starts on the current
        // tab.
        val initialTab = currentList.selectedTab.takeIf { currentList.teamId == normalizedTeamId }
            ?: TeamPlanListTab.current
        // For the same team the old rows stay visible while the first page reloads.
        loadPlans(
            teamId = normalizedTeamId,
            tab = initialTab,
            loadMore = false,
            keepCurrentPlans = currentList.teamId == normalizedTeamId
        )
    }

    /**
     * Needs a team id set earlier by showAllPlans; with none it does nothing. Switching tab always
     * clears the rows, because they belong to the old filter.
     */
    fun selectTab(tab: TeamPlanListTab) {
        val currentList = mutableUiState.value.list
        val teamId = currentList.teamId ?: return
        if (currentList.selectedTab == tab && currentList.plans.isNotEmpty() && currentList.errorMessage == null) {
            return
        }
        loadPlans(teamId = teamId, tab = tab, loadMore = false, keepCurrentPlans = false)
    }

    /**
     * force skips the in-flight check; deletePlan relies on this so its refresh is never dropped.
     */
    fun refreshPlans(force: Boolean = false) {
        val currentList = mutableUiState.value.list
        val teamId = currentList.teamId ?: return
        if (!force && currentList.isLoading) {
            return
        }
        loadPlans(
            teamId = teamId,
            tab = currentList.selectedTab,
            loadMore = false,
            keepCurrentPlans = currentList.plans.isNotEmpty()
        )
    }

    /**
     * Never runs while a load is in progress, so the same next page is not requested twice.
     */
    fun loadMorePlans() {
        val currentList = mutableUiState.value.list
        val teamId = currentList.teamId ?: return
        if (currentList.isLoading || !currentList.canLoadMore) {
            return
        }
        loadPlans(
            teamId = teamId,
            tab = currentList.selectedTab,
            loadMore = true,
            keepCurrentPlans = true
        )
    }

    /**
     * Only one delete runs at a time, guarded by list.isDeleting.
     */
    fun deletePlan(plan: TiduanCheckInPlanView, deleteGeneratedTasks: Boolean) {
        if (mutableUiState.value.list.isDeleting) {
            return
        }
        deleteJob?.cancel()
        mutableUiState.update {
            it.copy(
                list = it.list.copy(
                    deletingPlanId = plan.id,
                    deleteErrorMessage = null
                )
            )
        }
        deleteJob = viewModelScope.launch {
            runCatching {
                checkInRepository.deletePlan(
                    planId = plan.id,
                    deleteGeneratedTasks = deleteGeneratedTasks
                )
            }
                .onSuccess {
                    // deletingPlanId is cleared before the refresh so loadPlans carries the
                    // cleared value into its loading state.
                    mutableUiState.update {
                        it.copy(
                            list = it.list.copy(
                                deletingPlanId = null
                            )
                        )
                    }
                    // Reloads page 1 of the same tab, keeping the old rows while it loads.
                    refreshPlans(force = true)
                }
                .onFailure { throwable ->
                    mutableUiState.update {
                        it.copy(
                            list = it.list.copy(
                                deletingPlanId = null,
                                deleteErrorMessage = throwable.toUserMessage()
                            )
                        )
                    }
                }
        }
    }

    /**
     * Clears only the delete error; the list error is left as it is.
     */
    fun clearDeleteError() {
        mutableUiState.update {
            it.copy(list = it.list.copy(deleteErrorMessage = null))
        }
    }

    /**
     * nextPage is read before the state changes. With page 2 loaded, loadMore asks for page 3 and
     * any other load asks for page 1.
     */
    private fun loadPlans(
        teamId: String,
        tab: TeamPlanListTab,
        loadMore: Boolean,
        keepCurrentPlans: Boolean
    ) {
        val previousList = mutableUiState.value.list
        val nextPage = if (loadMore) previousList.page + 1 else 1
        // While loading, page, plans, total and totalPages are kept on loadMore or
        // keepCurrentPlans and reset to 0 or empty otherwise; the delete fields always carry over.
        mutableUiState.update {
            it.copy(
                list = TeamPlanListUiState(
                    teamId = teamId,
                    selectedTab = tab,
                    errorMessage = null,
                    isLoading = true,
                    page = if (loadMore || keepCurrentPlans) previousList.page else 0,
                    plans = if (loadMore || keepCurrentPlans) previousList.plans else emptyList(),
                    total = if (loadMore || keepCurrentPlans) previousList.total else 0,
                    totalPages = if (loadMore || keepCurrentPlans) previousList.totalPages else 0,
                    deletingPlanId = it.list.deletingPlanId,
                    deleteErrorMessage = it.list.deleteErrorMessage
                )
            )
        }
        // The older list request is cancelled after the new loading state is set, so its result
        // cannot replace the new tab or team.
        listJob?.cancel()
        listJob = viewModelScope.launch {
            runCatching {
                // current filters from today's Shanghai date, ended up to yesterday's, and any
                // other tab applies neither bound; each page holds up to 20 plans.
                checkInRepository.listPlans(
                    teamId = teamId,
                    fromDate = if (tab == TeamPlanListTab.current) currentShanghaiLocalDateString() else null,
                    toDate = if (tab == TeamPlanListTab.ended) {
                        yesterdayShanghaiLocalDateString()
                    } else {
                        null
                    },
                    page = nextPage,
                    pageSize = 20
                )
            }
                .onSuccess { response ->
                    mutableUiState.update {
                        // Built without copying, so isLoading and errorMessage take the
                        // constructor defaults.
                        it.copy(
                            list = TeamPlanListUiState(
                                teamId = teamId,
                                selectedTab = tab,
                                plans = when {
                                    // Appends to the rows in the latest state: 20 shown plus a
                                    // 20-plan page 2 gives 40.
                                    loadMore -> it.list.plans + response.plans
                                    else -> response.plans
                                },
                                page = response.page,
                                totalPages = response.totalPages,
                                total = response.total,
                                deletingPlanId = it.list.deletingPlanId,
                                deleteErrorMessage = it.list.deleteErrorMessage
                            )
                        )
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // On failure the rows kept for loading stay visible, with the error beside
                    // them.
                    mutableUiState.update {
                        it.copy(
                            list = it.list.copy(
                                isLoading = false,
                                errorMessage = throwable.toUserMessage()
                            )
                        )
                    }
                }
        }
    }

    /**
     * A null or blank message falls back to DefaultErrorMessage.
     */
    private fun Throwable.toUserMessage(): String {
        return message?.takeIf { it.isNotBlank() } ?: DefaultErrorMessage
    }

    /**
     * User-facing texts: the first for a blank team id, the second as the generic fallback.
     */
    companion object {
        private const val BlankTeamIdMessage = "\u961f\u4f0d\u4fe1\u606f\u65e0\u6548\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
        private const val DefaultErrorMessage = "\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002"
    }
}
