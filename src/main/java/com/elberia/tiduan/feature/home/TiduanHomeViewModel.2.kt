package com.elberia.tiduan.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elberia.tiduan.core.auth.AuthSessionRepository
import com.elberia.tiduan.core.file.TiduanFileRepository
import com.elberia.tiduan.core.notification.NoopTiduanCheckInReminderScheduler
import com.elberia.tiduan.core.notification.TiduanCheckInReminderScheduler
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSensitivity
import com.elberia.tiduan.core.team.TeamRepository
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectRepository
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository
import com.elberia.tiduan.core.tiduan.tiduanPersonalHasActiveVip
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class TiduanHomeViewModel @Inject constructor(
    private val authSessionRepository: AuthSessionRepository,
    private val checkInRepository: TiduanCheckInRepository,
    private val exerciseProjectRepository: TiduanExerciseProjectRepository,
    private val fileRepository: TiduanFileRepository,
    private val jumpRopeRecognitionPreferencesRepository: TiduanJumpRopeRecognitionPreferencesRepository,
    private val subscriptionRepository: TiduanSubscriptionRepository,
    private val teamRepository: TeamRepository,
    private val reminderScheduler: TiduanCheckInReminderScheduler = NoopTiduanCheckInReminderScheduler,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TiduanHomeUiState())
    val uiState: StateFlow<TiduanHomeUiState> = mutableUiState.asStateFlow()
    private var homeLoadGeneration = 0
    private var activityLoadGeneration = 0

    /**
     * The stored sensitivity is read in its own coroutine, so the home data load does not wait for
     * it.
     */
    init {
        observeJumpRopeRecognitionPreferences()
        refreshHome()
    }

    private fun observeJumpRopeRecognitionPreferences() {
        viewModelScope.launch {
            // Reads the stored sensitivity once. Later changes reach the state through
            // updateJumpRopeRecognitionSensitivity, not through this flow.
            val sensitivity = jumpRopeRecognitionPreferencesRepository.sensitivity.first()
            mutableUiState.update { state ->
                state.copy(jumpRopeRecognitionSensitivity = sensitivity)
            }
        }
    }

    fun updateJumpRopeRecognitionSensitivity(sensitivity: TiduanJumpRopeRecognitionSensitivity) {
        // The state is set before saving so the UI shows the new sensitivity at once, without
        // waiting for the write.
        mutableUiState.update { state ->
            state.copy(jumpRopeRecognitionSensitivity = sensitivity)
        }
        viewModelScope.launch {
            jumpRopeRecognitionPreferencesRepository.setSensitivity(sensitivity)
        }
    }

    /**
     * Personal stats are not part of this refresh; they load only through loadPersonalStats.
     */
    fun refreshHome() {
        loadHomeData()
        loadActivitySummary()
    }

    fun loadPersonalStats(force: Boolean = false) {
        val currentStats = mutableUiState.value.personalStats
        // Skips while a load is running or after one has finished, failed loads included, because
        // failure also sets hasLoaded. Only force = true reloads.
        if (!force && (currentStats.isLoading || currentStats.hasLoaded)) {
            return
        }
        viewModelScope.launch {
            mutableUiState.update { state ->
                state.copy(
                    personalStats = state.personalStats.copy(
                        isLoading = true,
                        errorMessage = null,
                    ),
                )
            }
            // The three requests run at the same time. If any one fails, the whole load takes the
            // failure path.
            runCatching {
                val projectsDeferred = async { exerciseProjectRepository.listExerciseProjects() }
                val recordsDeferred = async { exerciseProjectRepository.listCheckInRecords(limit = 60) }
                val entitlementDeferred = async {
                    subscriptionRepository.getPersonalEntitlement().entitlement
                }
                Triple(
                    projectsDeferred.await(),
                    recordsDeferred.await(),
                    entitlementDeferred.await(),
                )
            }.onSuccess { (projects, records, entitlement) ->
                mutableUiState.update { state ->
                    state.copy(
                        personalStats = state.personalStats.copy(
                            isLoading = false,
                            hasLoaded = true,
                            isPersonalVipActive = tiduanPersonalHasActiveVip(entitlement),
                            projects = projects,
                            records = records,
                            selectedProjectId = state.personalStats.selectedProjectId
                                ?.takeIf { projectId -> projects.any { it.id == projectId } },
                            errorMessage = null,
                        ),
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    // Cancellation must propagate rather than be shown as an error, since
                    // runCatching would otherwise swallow it and mark the stats as loaded.
                    throw throwable
                }
                // Earlier projects, records and VIP flag stay as they were; only the loading flag
                // and the error message change.
                mutableUiState.update { state ->
                    state.copy(
                        personalStats = state.personalStats.copy(
                            isLoading = false,
                            hasLoaded = true,
                            errorMessage = throwable.userFacingMessage(),
                        ),
                    )
                }
            }
        }
    }

    companion object {
        private const val DefaultErrorMessage = "请稍后重试。"
        private const val DefaultUserProjectIconPresetId = "daily-record"
        private const val PersonalRecordsPageSize = 30
        private const val PersonalStatsPageSize = 60
    }
}
