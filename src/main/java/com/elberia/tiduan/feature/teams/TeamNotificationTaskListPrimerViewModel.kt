/*
 * Holds whether the primer is visible for one bound user, checking the repository asynchronously
 * and recording dismissal. bindUser starts a check whose result replaces the state when it
 * finishes. dismiss cancels any pending check before hiding the primer and persisting the shown
 * time, so a late result cannot reopen it.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class TeamNotificationTaskListPrimerViewModel @Inject constructor(
    private val repository: TeamNotificationTaskListPrimerRepository
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TeamNotificationTaskListPrimerState())
    val uiState: StateFlow<TeamNotificationTaskListPrimerState> = mutableUiState.asStateFlow()
    /**
     * Tracks the in-flight check so that a rebind or a dismiss can cancel it.
     */
    private var checkJob: Job? = null

    fun bindUser(userId: String, shouldRequestNotificationPermission: Boolean) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isEmpty()) return
        checkJob?.cancel()
        if (!shouldRequestNotificationPermission) {
            mutableUiState.update { TeamNotificationTaskListPrimerState(userId = normalizedUserId) }
            return
        }
        val current = mutableUiState.value
        // Rebinding the same user while the primer is already visible keeps it open instead of
        // checking again.
        if (current.userId == normalizedUserId && current.isVisible) {
            return
        }
        mutableUiState.update {
            TeamNotificationTaskListPrimerState(
                userId = normalizedUserId,
                isChecking = true
            )
        }
        checkJob = viewModelScope.launch {
            val shouldShow = repository.shouldShowTaskListPrimer(normalizedUserId)
            // Drops the result if the job was cancelled during the read, so a cancelled check does
            // not overwrite newer state.
            ensureActive()
            mutableUiState.update {
                TeamNotificationTaskListPrimerState(
                    userId = normalizedUserId,
                    isVisible = shouldShow
                )
            }
        }
    }

    fun dismiss() {
        val userId = mutableUiState.value.userId ?: return
        checkJob?.cancel()
        mutableUiState.update { it.copy(isVisible = false, isChecking = false) }
        // Persisting runs in its own coroutine rather than in checkJob, so a later bindUser does
        // not cancel it.
        viewModelScope.launch {
            repository.markTaskListPrimerShown(userId)
        }
    }

}

private const val TeamNotificationTaskListPrimerIntervalMillis = 2L * 24L * 60L * 60L * 1000L
