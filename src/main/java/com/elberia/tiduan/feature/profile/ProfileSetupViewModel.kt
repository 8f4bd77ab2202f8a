/*
 * Drives the two-step profile setup screen through a single ProfileSetupUiState held in a
 * MutableStateFlow and exposed read-only. Construction seeds that state from the session the
 * repository already holds. It then starts observing auth state and loading grades in
 * viewModelScope. The nickname step validates and advances, or signs out on back, and the details
 * step saves through the repository. currentSetupUserId ties the state to one user, so a new user
 * or a lost session resets it.
 */
package com.elberia.tiduan.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.auth.AuthSessionRepository
import com.elberia.tiduan.core.auth.AuthSessionState
import com.elberia.tiduan.core.auth.AuthSessionView
import com.elberia.tiduan.core.auth.EducationGradeView
import com.elberia.tiduan.core.auth.UpdateUserProfileInput
import com.elberia.tiduan.core.auth.UserGender
import com.elberia.tiduan.core.network.TiduanApiService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileSetupViewModel @Inject constructor(
    private val api: TiduanApiService,
    private val authSessionRepository: AuthSessionRepository,
) : ViewModel() {
    /**
     * Read once from the repository's current value. It is null unless the state is already
     * Authenticated, and observeAuthSession may reset the state later.
     */
    private val authenticatedSession =
        (authSessionRepository.state.value as? AuthSessionState.Authenticated)?.session

    /**
     * The user the state belongs to; observeAuthSession compares each new session against it to
     * decide whether to reset.
     */
    private var currentSetupUserId: String? = authenticatedSession?.user?.id

    /**
     * The grade list is still empty here, so the first state has no grade selected.
     */
    private val mutableUiState = MutableStateFlow(
        resetForSession(
            state = ProfileSetupUiState(),
            authSession = authenticatedSession,
        ),
    )
    val uiState: StateFlow<ProfileSetupUiState> = mutableUiState.asStateFlow()

    init {
        observeAuthSession()
        loadEducationGrades()
    }

    /**
     * This setter and the two below clear errorMessage, so a stale error disappears as soon as the
     * input changes.
     */
    fun updateNickname(nickname: String) {
        mutableUiState.update {
            it.copy(nickname = nickname, errorMessage = null)
        }
    }

    fun selectGender(gender: UserGender) {
        mutableUiState.update {
            it.copy(selectedGender = gender, errorMessage = null)
        }
    }

    fun selectEducationGrade(educationGradeId: String) {
        mutableUiState.update {
            it.copy(selectedEducationGradeId = educationGradeId, errorMessage = null)
        }
    }

    /**
     * Ignored while a sign-out is running. When validation fails, the error is shown and the step
     * stays the same. On success, the nickname is replaced by the value validatedName returns.
     */
    fun goToDetailsStep() {
        val current = uiState.value
        if (current.isSigningOut) return
        val validatedName = try {
            ProfileSetupNicknameRules.validatedName(current.nickname)
        } catch (error: ProfileSetupNicknameValidationError) {
            mutableUiState.update { it.copy(errorMessage = error.message) }
            return
        }

        mutableUiState.update {
            it.copy(
                nickname = validatedName,
                step = ProfileSetupStep.Details,
                errorMessage = null,
            )
        }
    }

    /**
     * Blocked while saving or signing out. From Details it only steps back; from Nickname it signs
     * out and resets once the repository reports Unauthenticated.
     */
    fun handleBack() {
        val current = uiState.value
        if (current.isSaving || current.isSigningOut) return

        if (current.step == ProfileSetupStep.Details) {
            mutableUiState.update {
                it.copy(step = ProfileSetupStep.Nickname, errorMessage = null)
            }
            return
        }

        viewModelScope.launch {
            mutableUiState.update {
                it.copy(isSigningOut = true, errorMessage = null)
            }
            // Sign out concurrently while waiting for the unauthenticated state.
            launch {
                // A failed sign-out clears isSigningOut and shows the error, so the screen leaves
                // its working state.
                val signOutResult = runCatching { authSessionRepository.signOut() }
                signOutResult.exceptionOrNull()?.let { error ->
                    mutableUiState.update {
                        it.copy(isSigningOut = false, errorMessage = userFacingMessage(error))
                    }
                }
            }
            // Suspends until the state becomes Unauthenticated, then restores the nickname step
            // with no session values.
            authSessionRepository.state.first { it is AuthSessionState.Unauthenticated }
            mutableUiState.update { state ->
                resetForSession(state, authSession = null)
            }
        }
    }

    fun primaryAction() {
        when (uiState.value.step) {
            ProfileSetupStep.Nickname -> goToDetailsStep()
            ProfileSetupStep.Details -> saveProfile()
        }
    }

    /**
     * Name and grade are checked before any coroutine starts, so a bad name or missing grade sets
     * an error without touching isSaving.
     */
    fun saveProfile() {
        val current = uiState.value
        if (current.isSaving) return
        val validatedName = try {
            ProfileSetupNicknameRules.validatedName(current.nickname)
        } catch (error: ProfileSetupNicknameValidationError) {
            mutableUiState.update { it.copy(errorMessage = error.message) }
            return
        }
        val gradeId = current.selectedEducationGradeId ?: run {
            mutableUiState.update { it.copy(errorMessage = "请选择年级。") }
            return
        }

        // The request uses the snapshot read above, so a gender or grade chosen afterwards does
        // not affect it.
        viewModelScope.launch {
            mutableUiState.update {
                it.copy(
                    isSaving = true,
                    errorMessage = null,
                    nickname = validatedName,
                )
            }
            runCatching {
                authSessionRepository.updateUserProfile(
                    UpdateUserProfileInput(
                        educationGradeId = gradeId,
                        gender = current.selectedGender,
                        name = validatedName,
                    ),
                )
            }.onSuccess {
                // Success only clears the saving flag. If a session that no longer needs setup
                // follows, observeAuthSession resets the state.
                mutableUiState.update { state ->
                    state.copy(
                        isSaving = false,
                        errorMessage = null,
                    )
                }
            }.onFailure { error ->
                mutableUiState.update {
                    it.copy(
                        isSaving = false,
                        errorMessage = userFacingMessage(error),
                    )
                }
            }
        }
    }

    /**
     * Grades are sorted by stageOrder, then by gradeOrder. A selected id is kept if the new list
     * still contains it; otherwise the default grade is used, or null for an empty list. On
     * failure the grade list is left as it was.
     */
    private fun loadEducationGrades() {
        viewModelScope.launch {
            mutableUiState.update { it.copy(isLoadingGrades = true, errorMessage = null) }
            runCatching {
                api.educationGrades().sortedWith(compareBy({ it.stageOrder }, { it.gradeOrder }))
            }.onSuccess { grades ->
                mutableUiState.update { state ->
                    val selectedGradeId = state.selectedEducationGradeId
                        ?.takeIf { selectedGradeId -> grades.any { it.id == selectedGradeId } }
                        ?: grades.defaultProfileSetupGrade()?.id
                    state.copy(
                        educationGrades = grades,
                        isLoadingGrades = false,
                        selectedEducationGradeId = selectedGradeId,
                        errorMessage = null,
                    )
                }
            }.onFailure { error ->
                mutableUiState.update {
                    it.copy(
                        isLoadingGrades = false,
                        errorMessage = userFacingMessage(error),
                    )
                }
            }
        }
    }

    private fun observeAuthSession() {
        viewModelScope.launch {
            authSessionRepository.state.collect { authState ->
                val profileSetupSession = (authState as? AuthSessionState.Authenticated)
                    ?.session
                    ?.takeIf { it.user.requiresProfileSetup }

                if (profileSetupSession == null) {
                    // No session needs profile setup any more: forget the current user and reset.
                    if (currentSetupUserId != null || mutableUiState.value.isSigningOut) {
                        currentSetupUserId = null
                        mutableUiState.update { resetForSession(it, authSession = null) }
                    }
                    return@collect
                }

                // A new user id, including the first one seen when construction found no session,
                // resets the state; the same user emitting again leaves the input untouched.
                if (currentSetupUserId != profileSetupSession.user.id) {
                    currentSetupUserId = profileSetupSession.user.id
                    mutableUiState.update { resetForSession(it, authSession = profileSetupSession) }
                }
            }
        }
    }

    /**
     * Keeps the loaded grades and restarts everything else. That means the Nickname step,
     * initialName, the session's gender or female, and the default grade instead of any earlier
     * choice.
     */
    private fun resetForSession(
        state: ProfileSetupUiState,
        authSession: AuthSessionView?,
    ): ProfileSetupUiState =
        state.copy(
            nickname = ProfileSetupNicknameRules.initialName(authSession),
            step = ProfileSetupStep.Nickname,
            selectedGender = authSession?.user?.gender ?: UserGender.female,
            selectedEducationGradeId = state.educationGrades.defaultProfileSetupGrade()?.id,
            isSaving = false,
            isSigningOut = false,
            errorMessage = null,
        )

    /**
     * An error whose message is null, empty or only whitespace falls back to DefaultErrorMessage.
     */
    private fun userFacingMessage(error: Throwable): String =
        error.message?.takeIf { it.isNotBlank() } ?: DefaultErrorMessage

    companion object {
        private const val DefaultErrorMessage = "请稍后重试。"
    }
}

/**
 * Prefers the first grade with gradeOrder 1 or the fixed name, then the first grade, then null for
 * an empty list.
 */
internal fun List<EducationGradeView>.defaultProfileSetupGrade(): EducationGradeView? =
    firstOrNull { it.gradeOrder == 1 || it.name == "一年级" } ?: firstOrNull()
