/*
 * Keeps the team list screen state in one StateFlow. It loads the teams, then each team's pending
 * check-in count for today's Shanghai date, and publishes both in a single update. It also loads
 * and saves a per-user landing page token, and a generation counter stops a late load from
 * overwriting a newer bind or save. A refresh that arrives while a load runs is dropped unless
 * forced, in which case the running loop makes another pass. The top-level helpers format Shanghai
 * calendar dates as zero-padded year-month-day strings.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.team.TeamRepository
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject

class TeamListViewModel @Inject constructor(
    private val teamRepository: TeamRepository,
    private val checkInRepository: TiduanCheckInRepository,
    private val landingPageRepository: TeamCheckInLandingPageRepository,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TeamListUiState())

    val uiState: StateFlow<TeamListUiState> = mutableUiState.asStateFlow()
    /**
     * A forced refresh sets this while a load runs, and the refresh loop checks it after each pass
     * to decide whether to run again.
     */
    private var refreshQueuedWhileLoading = false
    private var boundLandingPageUserId: String? = null
    private var lastSavedLandingPageToken: String? = null
    /**
     * Each new bind and each save increments this, and a load whose captured value no longer
     * matches throws its result away.
     */
    private var landingPageLoadGeneration = 0

    init {
        refresh()
    }

    fun bindLandingPageUser(userId: String) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isEmpty()) {
            return
        }
        // Binding the same trimmed user again does nothing, so there is no reset and no reload.
        if (boundLandingPageUserId == normalizedUserId) {
            return
        }
        boundLandingPageUserId = normalizedUserId
        val loadGeneration = ++landingPageLoadGeneration
        // The token falls back to "home" and is marked not loaded until the repository answers for
        // this user.
        mutableUiState.update { currentState ->
            currentState.copy(
                isStoredLandingPageLoaded = false,
                storedLandingPageToken = "home",
            )
        }
        viewModelScope.launch {
            val token = landingPageRepository.load(normalizedUserId)
            // A newer bind or save since this load started wins over this result.
            if (loadGeneration != landingPageLoadGeneration) {
                return@launch
            }
            lastSavedLandingPageToken = token
            mutableUiState.update { currentState ->
                currentState.copy(
                    isStoredLandingPageLoaded = true,
                    storedLandingPageToken = token,
                )
            }
        }
    }

    fun saveLandingPage(userId: String, token: String) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isEmpty()) {
            return
        }
        val normalizedToken = TeamCheckInLandingPageToken.normalize(token)
        // The comparison uses the normalized token and also matches the last loaded value, so
        // re-saving what was just loaded does no write.
        if (lastSavedLandingPageToken == normalizedToken) {
            return
        }
        lastSavedLandingPageToken = normalizedToken
        // Invalidates any load still in flight so it cannot replace this choice. The UI updates
        // right away and the write runs in the background.
        landingPageLoadGeneration++
        mutableUiState.update { currentState ->
            currentState.copy(
                isStoredLandingPageLoaded = true,
                storedLandingPageToken = normalizedToken,
            )
        }
        viewModelScope.launch {
            landingPageRepository.save(normalizedUserId, normalizedToken)
        }
    }

    fun replaceTeam(updatedTeam: TeamView) {
        mutableUiState.update { currentState ->
            // Leave the state untouched when the team isn't in the list.
            if (currentState.teams.any { it.id == updatedTeam.id }) {
                currentState.copy(
                    teams = currentState.teams.map { team ->
                        if (team.id == updatedTeam.id) updatedTeam else team
                    },
                )
            } else {
                currentState
            }
        }
    }

    fun refresh(force: Boolean = false) {
        // A refresh without force is dropped during a load. A forced one only sets the flag, and
        // the loop that is already running picks it up.
        if (mutableUiState.value.isLoading) {
            if (force) {
                refreshQueuedWhileLoading = true
            }
            return
        }

        viewModelScope.launch {
            do {
                // The flag is cleared at the start of each pass, so only a request that arrives
                // during this pass causes one more.
                refreshQueuedWhileLoading = false
                mutableUiState.update { currentState ->
                    currentState.copy(
                        errorMessage = null,
                        isLoading = true,
                    )
                }

                // Counts are fetched before the state update, so teams and their counts appear
                // together in one emission.
                runCatching { teamRepository.listTeams() }
                    .onSuccess { teams ->
                        val pendingCounts = loadPendingCheckInCounts(teams)
                        mutableUiState.update { currentState ->
                            currentState.copy(
                                errorMessage = null,
                                isLoading = false,
                                isTeamListLoaded = true,
                                pendingCheckInCountsByTeamId = pendingCounts,
                                teams = teams,
                            )
                        }
                    }
                    .onFailure { throwable ->
                        mutableUiState.update { currentState ->
                            currentState.copy(
                                errorMessage = throwable.userFacingMessage(),
                                isLoading = false,
                                isTeamListLoaded = true,
                            )
                        }
                    }
            } while (refreshQueuedWhileLoading)
        }
    }

    /**
     * A failing pendingCount call counts as 0, and zero entries are filtered out. For example,
     * A=2, B=0 and C throwing give {A=2}. If two teams share an id, associate keeps the later one.
     */
    private suspend fun loadPendingCheckInCounts(teams: List<TeamView>): Map<String, Int> {
        val todayLocalDate = currentShanghaiLocalDateString()
        return teams.associate { team ->
            team.id to runCatching {
                checkInRepository.pendingCount(team.id, todayLocalDate)
            }.getOrDefault(0)
        }.filterValues { it > 0 }
    }

    companion object {
        private const val DefaultErrorMessage = "请稍后重试。"
    }

    /**
     * Falls back to DefaultErrorMessage when the message is null or only whitespace.
     */
    private fun Throwable.userFacingMessage(): String =
        message?.takeIf { it.isNotBlank() } ?: DefaultErrorMessage
}

internal fun currentShanghaiLocalDateString(): String {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
    val year = calendar.get(Calendar.YEAR)
    // Calendar.MONTH starts at zero, so January is 0 and the +1 makes it 1. Locale.US keeps the
    // digits ASCII.
    val month = calendar.get(Calendar.MONTH) + 1
    val day = calendar.get(Calendar.DAY_OF_MONTH)
    return String.format(Locale.US, "%04d-%02d-%02d", year, month, day)
}

/**
 * The Shanghai calendar date offsetDays away from today, as yyyy-MM-dd.
 */
internal fun shanghaiLocalDateString(offsetDays: Int): String {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
    // add rolls over into the adjacent month or year. For example, an offset of -1 on a March 1
    // gives the last day of February.
    calendar.add(Calendar.DAY_OF_MONTH, offsetDays)
    return String.format(
        Locale.US,
        "%04d-%02d-%02d",
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH),
    )
}

/**
 * Offset -1 gives the Shanghai date one day before today.
 */
internal fun yesterdayShanghaiLocalDateString(): String = shanghaiLocalDateString(-1)
