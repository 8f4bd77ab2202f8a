package com.elberia.tiduan.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.auth.AuthSessionRepository
import com.elberia.tiduan.core.auth.AuthSessionState
import com.elberia.tiduan.core.notification.TiduanCheckInReminderScheduler
import com.elberia.tiduan.core.notification.TiduanCheckInReminderTeamTasks
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

class TiduanHomeViewModel(
    private val teamRepository: TeamRepository,
    private val projectRepository: ProjectRepository,
    private val checkInRepository: TiduanCheckInRepository,
    private val authSessionRepository: AuthSessionRepository,
    private val reminderScheduler: TiduanCheckInReminderScheduler
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TiduanHomeUiState())

    // Bumped on every load so that results of superseded loads are dropped.
    private var homeLoadGeneration = 0

    companion object

    private fun loadHomeData() {
        // Each call takes a new generation before launching, so only the most recently started
        // load may write state or schedule reminders.
        val generation = ++homeLoadGeneration
        viewModelScope.launch {
            mutableUiState.update { it.copy(errorMessage = null, loading = true) }
            // runCatching also catches cancellation. The failure branch rethrows it, so a
            // cancelled load never shows an error.
            runCatching {
                // Projects and teams are fetched concurrently. If either fails, the whole load
                // fails.
                val projectList = async { projectRepository.listUserProjects() }
                val teams = async { teamRepository.listTeams() }
                val projectsView = projectList.await()
                val loadedTeams = teams.await()
                // Tasks are fetched one team at a time. Any team's failure fails the whole load.
                val pendingCheckIns = loadedTeams.map { team -> team to checkInRepository.currentTasks(team.id) }
                val taskTargets = pendingCheckIns.flatMap { (team, tasks) ->
                    tasks.tasks.map { task ->
                        TiduanHomePendingCheckInTaskTarget(
                            taskId = task.id,
                            completedAt = task.currentUserParticipant?.completedAt,
                            iconAsset = task.project.iconPreset?.iconAsset,
                            projectId = task.project.id,
                            variantId = task.projectVariant.id,
                            projectName = "${task.project.name} · ${task.projectVariant.name}",
                            teamId = team.id,
                            teamName = team.name
                        )
                    }
                }
                // One free check-in target per team, with no task and empty project and variant
                // ids.
                val freeDrawTargets = pendingCheckIns.map { (team, _) ->
                    TiduanHomePendingCheckInTaskTarget(
                        taskId = null,
                        completedAt = null,
                        projectId = "",
                        variantId = "",
                        projectName = "自由打卡",
                        teamId = team.id,
                        teamName = team.name,
                        checkInAvatarCells = pendingCheckInAvatarCells(team)
                    )
                }
                val counts = TiduanHomePendingCheckInCounts(
                    tasks = pendingCheckIns.map { (_, tasks) -> tasks },
                    freeDraws = freeDrawTargets,
                    taskTargets = taskTargets
                )
                Triple(projectsView, counts, pendingCheckIns)
            }.onSuccess { (projectsView, counts, pendingCheckIns) ->
                if (homeLoadGeneration != generation) return@launch
                val currentAuthenticatedUserId = currentAuthenticatedUserId()
                // Reminders are scheduled only when a user id is known. PendingDeletion still
                // counts as having one.
                if (currentAuthenticatedUserId != null) {
                    reminderScheduler.scheduleAllTeamReminders(
                        userId = currentAuthenticatedUserId,
                        teamTasks = pendingCheckIns.map { (team, tasks) ->
                            TiduanCheckInReminderTeamTasks(
                                team = team,
                                tasks = tasks.tasks
                            )
                        },
                        referenceDate = currentTiduanHomeShanghaiDateString()
                    )
                }
                mutableUiState.update {
                    it.copy(
                        errorMessage = null,
                        loading = false,
                        pendingCounts = counts,
                        projectList = projectsView,
                        visibleProjects = projectsView.visibleProjects.map { entry -> entry.project }
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // Failures of superseded loads are ignored so they cannot overwrite a newer load's
                // result or loading flag.
                if (homeLoadGeneration == generation) {
                    mutableUiState.update {
                        it.copy(errorMessage = throwable.userFacingMessage(), loading = false)
                    }
                }
            }
        }
    }

    private fun currentAuthenticatedUserId(): String? =
        when (val state = authSessionRepository.state.value) {
            is AuthSessionState.Authenticated -> state.session.user.id
            is AuthSessionState.PendingDeletion -> state.session.user.id
            AuthSessionState.Checking,
            AuthSessionState.Unauthenticated -> null
        }

    /**
     * The reference day is taken in UTC+8, so 17:00 UTC already falls on the next calendar day.
     */
    private fun currentTiduanHomeShanghaiDateString(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }.format(Date())
}
