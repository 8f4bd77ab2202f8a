/*
 * Drives the create-team and join-by-code forms from one StateFlow of immutable state. Input
 * functions copy the current state with the new value and usually clear errorMessage. Submit
 * functions first validate a snapshot of the form and write the first failing rule's message.
 * Otherwise they launch a coroutine in viewModelScope that raises a busy flag, calls the
 * repository or API, and stores either the result or a mapped error. Joining needs two steps in
 * order: previewInviteCode must succeed and store a preview before joinTeam will submit. A
 * finished create or join is signalled through createdOrJoinedTeamId until consumeCompletion
 * clears it.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.network.TiduanApiService
import com.elberia.tiduan.core.team.CreateTeamInput
import com.elberia.tiduan.core.team.JoinTeamByInviteCodeInput
import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamRepository
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository
import com.elberia.tiduan.core.tiduan.tiduanPersonalHasActiveVip
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

class TeamCreateJoinViewModel
/**
 * When no subscription repository is passed, one is built from the same api service, so
 * entitlement checks go through that service.
 */
@Inject
constructor(
    private val teamRepository: TeamRepository,
    private val api: TiduanApiService,
    private val subscriptionRepository: TiduanSubscriptionRepository =
        TiduanSubscriptionRepository(api),
) : ViewModel() {
    // Only this class writes the flow, and every change goes through update, so each edit applies
    // to the latest state rather than a stale read.
    private val _uiState = MutableStateFlow(TeamCreateJoinUiState())
    val uiState: StateFlow<TeamCreateJoinUiState> = _uiState.asStateFlow()

    // Changes only the tab and leaves both form states as they are, so input survives switching
    // between create and join.
    fun selectMode(mode: TeamCreateJoinMode) {
        _uiState.update { it.copy(selectedMode = mode) }
    }

    // Loads grades at most once. It returns while a load is running or once a non-empty list is
    // stored. A failed load leaves the list empty, so calling again retries.
    fun loadEducationGrades() {
        val currentState = _uiState.value.createState
        if (currentState.isLoadingGrades || currentState.educationGrades.isNotEmpty()) {
            return
        }
        _uiState.update { state ->
            state.copy(createState = state.createState.copy(isLoadingGrades = true, errorMessage = null))
        }
        viewModelScope.launch {
            // Sorted by stage first, then by grade within the stage, so (stage 1, grade 2) comes
            // before (stage 2, grade 1).
            runCatching { api.educationGrades().sortedWith(compareBy({ it.stageOrder }, { it.gradeOrder })) }
                .onSuccess { grades ->
                    _uiState.update { state ->
                        val selectedId =
                            state.createState.selectedEducationGradeId
                                ?.takeIf { selected -> grades.any { it.id == selected } }
                        // An earlier selection survives only if its id is in the new list.
                        // Otherwise it becomes null, and createTeam then rejects a class until a
                        // grade is picked again.
                        state.copy(
                            createState =
                                state.createState.copy(
                                    educationGrades = grades,
                                    selectedEducationGradeId = selectedId,
                                    isLoadingGrades = false,
                                    errorMessage = null,
                                ),
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update { state ->
                        state.copy(
                            createState =
                                state.createState.copy(
                                    isLoadingGrades = false,
                                    errorMessage = throwable.userFacingMessage(),
                                ),
                        )
                    }
                }
        }
    }

    // Stores the text as typed; createTeam does the emptiness and length checks.
    fun updateTeamName(teamName: String) {
        _uiState.update {
            it.copy(createState = it.createState.copy(teamName = teamName, errorMessage = null))
        }
    }

    // Alias that writes the same teamName field as updateTeamName.
    fun updateCreateName(name: String) {
        updateTeamName(name)
    }

    // Stored untrimmed. createTeam checks its length only for class teams and sends this raw
    // value.
    fun updateCreateSchoolName(schoolName: String) {
        _uiState.update {
            it.copy(createState = it.createState.copy(schoolName = schoolName, errorMessage = null))
        }
    }

    // Switching type keeps every other field, so grade and school name stay stored for a team even
    // though createTeam checks them only for a class.
    fun selectCreateTeamType(teamType: TeamType) {
        _uiState.update {
            it.copy(createState = it.createState.copy(teamType = teamType, errorMessage = null))
        }
    }

    // Gate for opening the create flow. A call while a check is running is ignored. A count of
    // zero or less allows at once, with no network call. Otherwise onAllowed runs only if the
    // fetched personal entitlement has an active VIP. A failed fetch or a missing VIP writes an
    // error, and onAllowed is not called for that request.
    fun requestTeamCreationAccess(currentUserCreatedTeamCount: Int, onAllowed: () -> Unit) {
        if (_uiState.value.createState.isCheckingCreationAccess) {
            return
        }
        if (currentUserCreatedTeamCount <= 0) {
            onAllowed()
            return
        }

        _uiState.update { state ->
            state.copy(createState = state.createState.copy(isCheckingCreationAccess = true, errorMessage = null))
        }
        viewModelScope.launch {
            runCatching { subscriptionRepository.currentPersonalEntitlement() }
                .onSuccess { entitlement ->
                    _uiState.update { state ->
                        state.copy(createState = state.createState.copy(isCheckingCreationAccess = false))
                    }
                    // The checking flag was cleared just above for both outcomes, so a refused
                    // request can be retried at once.
                    if (tiduanPersonalHasActiveVip(entitlement)) {
                        onAllowed()
                    } else {
                        _uiState.update { state ->
                            state.copy(
                                createState =
                                    state.createState.copy(
                                        errorMessage = "创建多个小队/班级需开通 VIP",
                                    ),
                            )
                        }
                    }
                }
                .onFailure { throwable ->
                    _uiState.update { state ->
                        state.copy(
                            createState =
                                state.createState.copy(
                                    isCheckingCreationAccess = false,
                                    errorMessage = throwable.userFacingMessage(),
                                ),
                        )
                    }
                }
        }
    }

    // Stores the chosen option verbatim. It may be a suggestion or
    // TeamCreateCustomClassNameOption; customClassName is kept separately by
    // updateCustomClassName.
    fun selectClassName(className: String) {
        _uiState.update { state ->
            state.copy(createState = state.createState.copy(selectedClassName = className, errorMessage = null))
        }
    }

    fun updateCustomClassName(customClassName: String) {
        _uiState.update { state ->
            state.copy(createState = state.createState.copy(customClassName = customClassName, errorMessage = null))
        }
    }

    // The id is not checked against the loaded grades here. loadEducationGrades drops it later
    // only if a reload no longer lists it.
    fun selectEducationGrade(educationGradeId: String) {
        _uiState.update { state ->
            state.copy(
                createState =
                    state.createState.copy(
                        selectedEducationGradeId = educationGradeId,
                        errorMessage = null,
                    ),
            )
        }
    }

    // Validates a snapshot in a fixed order and stops at the first failure: already submitting
    // (silent), empty name, school name over 80 for a class, name too long, and missing grade for
    // a class. Only then does it launch the request. The default count of 0 skips the VIP check,
    // so a caller that knows the user already created teams has to pass the count.
    fun createTeam(currentUserCreatedTeamCount: Int = 0) {
        val currentState = _uiState.value.createState
        val teamName = currentState.trimmedCreationName
        if (currentState.isSubmitting) {
            return
        }
        if (teamName.isEmpty()) {
            _uiState.update { state ->
                state.copy(createState = state.createState.copy(errorMessage = CreateNameRequiredMessage))
            }
            return
        }
        // Example: a class with an 81-code-point school name fails here, while the same name on a
        // team passes because the check is class-only.
        if (currentState.teamType == TeamType.class_ && currentState.trimmedSchoolNameCodePointCount > TeamCreateMaxSchoolNameLength) {
            _uiState.update { state ->
                state.copy(createState = state.createState.copy(errorMessage = CreateSchoolNameTooLongMessage))
            }
            return
        }
        // The warning text is read from createState inside update rather than from the snapshot.
        if (currentState.isCreationNameTooLong) {
            _uiState.update { state ->
                state.copy(
                    createState = state.createState.copy(errorMessage = state.createState.nameLengthWarningMessage),
                )
            }
            return
        }
        // Only classes need a grade; a team may send a null educationGradeId.
        if (currentState.teamType == TeamType.class_ && currentState.selectedEducationGradeId == null) {
            _uiState.update { state ->
                state.copy(createState = state.createState.copy(errorMessage = CreateClassEducationGradeRequiredMessage))
            }
            return
        }

        viewModelScope.launch {
            // The busy flag and the name are written first inside the coroutine, before any
            // suspending call.
            _uiState.update { state ->
                state.copy(
                    createState =
                        state.createState
                            .copy(isSubmitting = true, errorMessage = null)
                            .withTrimmedCreationName(),
                )
            }
            // Everything thrown in this block, including the VIP exception raised on purpose, ends
            // in onFailure, which maps that exception to its own message.
            runCatching {
                // Users who already created a team need an active personal VIP to create another one.
                if (currentUserCreatedTeamCount > 0) {
                    // Fetched again at submit time, independent of any earlier
                    // requestTeamCreationAccess result.
                    val entitlement = subscriptionRepository.currentPersonalEntitlement()
                    if (!tiduanPersonalHasActiveVip(entitlement)) {
                        throw TeamCreationVipRequiredException()
                    }
                }
                // Fields come from the snapshot taken before launch. The name is the trimmed one.
                // Joining by code is on; only TeamType.team lets members manage check-ins.
                teamRepository.createTeam(
                    CreateTeamInput(
                        educationGradeId = currentState.selectedEducationGradeId,
                        inviteJoinEnabled = true,
                        memberCheckinManagementEnabled = currentState.teamType == TeamType.team,
                        teamType = currentState.teamType,
                        name = teamName,
                        schoolName = currentState.schoolName,
                    ),
                )
            }
                .onSuccess { team ->
                    _uiState.update { state ->
                        state.copy(
                            createState =
                                state.createState
                                    .copy(isSubmitting = false, errorMessage = null, createdOrJoinedTeamId = team.id)
                                    .withTrimmedCreationName(),
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update { state ->
                        state.copy(
                            createState =
                                state.createState.copy(
                                    isSubmitting = false,
                                    errorMessage =
                                        if (throwable is TeamCreationVipRequiredException) {
                                            "创建多个小队/班级需开通 VIP"
                                        } else {
                                            // Any other failure goes through userFacingMessage, so
                                            // a server error body is translated when its text is
                                            // known.
                                            throwable.userFacingMessage()
                                        },
                                ),
                        )
                    }
                }
        }
    }

    // Clears only the create error; the join error is untouched.
    fun clearCreateError() {
        _uiState.update { it.copy(createState = it.createState.copy(errorMessage = null)) }
    }

    // Normalizes before comparing, so typing a non-digit or a ninth digit leaves the state
    // unchanged. A real change resets preview, role, student number and error, since they belonged
    // to the old code; the display name is kept. For example, "1234 5678" is stored as "12345678".
    fun updateInviteCode(inviteCode: String) {
        _uiState.update { state ->
            val normalized = normalizeInviteCode(inviteCode)
            if (normalized == state.joinState.inviteCode) {
                state
            } else {
                state.copy(
                    joinState =
                        state.joinState.copy(
                            inviteCode = normalized,
                            preview = null,
                            classRole = null,
                            studentNumber = "",
                            errorMessage = null,
                        ),
                )
            }
        }
    }

    // Kept as typed. joinTeam limits it to 40 by its trimmed code-point count and sends a blank
    // one as null.
    fun updateJoinDisplayName(displayName: String) {
        _uiState.update {
            it.copy(joinState = it.joinState.copy(displayName = displayName, errorMessage = null))
        }
    }

    // Checks that the code is exactly 8 digits, then asks the repository to resolve it. The call
    // is ignored while a preview or join is running. On success it stores the team and pre-fills
    // role, display name and student number. On failure it clears the preview, so joinTeam refuses
    // until a preview succeeds.
    fun previewInviteCode() {
        val currentState = _uiState.value.joinState
        if (currentState.isPreviewing || currentState.isSubmitting) {
            return
        }
        val inviteCode = normalizeInviteCode(currentState.inviteCode.trim())
        // A short code such as "1234567" fails here. The normalized code is written back with the
        // error, and no request is made.
        if (!inviteCodePattern.matches(inviteCode)) {
            _uiState.update { state ->
                state.copy(
                    joinState =
                        state.joinState.copy(
                            inviteCode = inviteCode,
                            errorMessage = JoinInviteCodeRequiredMessage,
                        ),
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    joinState =
                        state.joinState.copy(
                            inviteCode = inviteCode,
                            isPreviewing = true,
                            errorMessage = null,
                        ),
                )
            }
            runCatching { teamRepository.previewInviteCode(inviteCode) }
                .onSuccess { team ->
                    _uiState.update { state ->
                        val currentMember = team.currentMember
                        // Only student and teacher are accepted from either source; any other role
                        // value is ignored.
                        val classRoles = setOf(TeamMemberClassRole.student, TeamMemberClassRole.teacher)
                        // For a class, the role comes from the existing membership, then the
                        // user's earlier pick, then student. For example, no membership and an
                        // earlier pick of teacher gives teacher. Non-class teams get null.
                        val resolvedRole =
                            if (team.teamType == TeamType.class_) {
                                currentMember?.classRole?.takeIf { it in classRoles }
                                    ?: state.joinState.classRole?.takeIf { it in classRoles }
                                    ?: TeamMemberClassRole.student
                            } else {
                                null
                            }
                        // An existing member's display name replaces what the user typed;
                        // otherwise the typed name stays.
                        val resolvedDisplayName =
                            currentMember?.displayName ?: state.joinState.displayName
                        // A student number is kept only for a class student, preferring the
                        // member's stored one; every other case clears it to "".
                        val resolvedStudentNumber =
                            if (team.teamType == TeamType.class_ && resolvedRole == TeamMemberClassRole.student) {
                                currentMember?.studentNumber ?: state.joinState.studentNumber
                            } else {
                                ""
                            }
                        state.copy(
                            joinState =
                                state.joinState.copy(
                                    inviteCode = inviteCode,
                                    preview = team,
                                    displayName = resolvedDisplayName,
                                    classRole = resolvedRole,
                                    studentNumber = resolvedStudentNumber,
                                    isPreviewing = false,
                                    errorMessage = null,
                                ),
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update { state ->
                        state.copy(
                            joinState =
                                state.joinState.copy(
                                    inviteCode = inviteCode,
                                    preview = null,
                                    isPreviewing = false,
                                    errorMessage = throwable.userFacingMessage(),
                                ),
                        )
                    }
                }
        }
    }

    // Choosing teacher clears the student number, while student or null keeps it. The team type is
    // not checked here; joinTeam decides whether the role is sent.
    fun selectClassRole(classRole: TeamMemberClassRole?) {
        _uiState.update { state ->
            state.copy(
                joinState =
                    state.joinState.copy(
                        classRole = classRole,
                        studentNumber =
                            if (classRole == TeamMemberClassRole.teacher) "" else state.joinState.studentNumber,
                        errorMessage = null,
                    ),
            )
        }
    }

    // Keeps digits only, so "A12 3" is stored as "123". There is no length limit here.
    fun updateStudentNumber(studentNumber: String) {
        _uiState.update {
            it.copy(
                joinState =
                    it.joinState.copy(
                        studentNumber = studentNumber.filter(Char::isDigit),
                        errorMessage = null,
                    ),
            )
        }
    }

    // Validates the snapshot in order and stops at the first failure: busy (silent), no preview,
    // code not 8 digits, display name over 40, missing role for a class, and blank student number
    // for a student. It then submits with the previewed code, since any code change clears the
    // preview.
    fun joinTeam() {
        val currentState = _uiState.value.joinState
        if (currentState.isPreviewing || currentState.isSubmitting) {
            return
        }
        val preview = currentState.preview
        if (preview == null) {
            _uiState.update { state ->
                state.copy(joinState = state.joinState.copy(errorMessage = JoinPreviewRequiredMessage))
            }
            return
        }
        val inviteCode = normalizeInviteCode(currentState.inviteCode.trim())
        if (!inviteCodePattern.matches(inviteCode)) {
            _uiState.update { state ->
                state.copy(joinState = state.joinState.copy(errorMessage = JoinInviteCodeRequiredMessage))
            }
            return
        }
        // Example: a name whose trimmed code-point count is 41 is rejected.
        if (currentState.trimmedDisplayNameCodePointCount > TeamJoinMaxDisplayNameLength) {
            _uiState.update { state ->
                state.copy(joinState = state.joinState.copy(errorMessage = JoinDisplayNameTooLongMessage))
            }
            return
        }
        val classRole = currentState.classRole
        if (preview.teamType == TeamType.class_ && classRole == null) {
            _uiState.update { state ->
                state.copy(joinState = state.joinState.copy(errorMessage = JoinClassRoleRequiredMessage))
            }
            return
        }
        // Only the stored role is tested here; the request below also requires a class team before
        // it sends the number.
        if (classRole == TeamMemberClassRole.student && currentState.studentNumber.trim().isEmpty()) {
            _uiState.update { state ->
                state.copy(joinState = state.joinState.copy(errorMessage = JoinStudentNumberRequiredMessage))
            }
            return
        }

        viewModelScope.launch {
            // The preview is left in place through submission and failure, so a failed join can be
            // retried without previewing again.
            _uiState.update { state ->
                state.copy(
                    joinState =
                        state.joinState.copy(
                            inviteCode = inviteCode,
                            isSubmitting = true,
                            errorMessage = null,
                        ),
                )
            }
            runCatching {
                // Fields are filtered by team type: the role is sent only for a class and the
                // student number only for a class student. A blank display name or number becomes
                // null.
                teamRepository.joinTeam(
                    JoinTeamByInviteCodeInput(
                        classRole = if (preview.teamType == TeamType.class_) classRole else null,
                        displayName = currentState.displayName.trim().takeIf(String::isNotEmpty),
                        inviteCode = inviteCode,
                        studentNumber =
                            if (preview.teamType == TeamType.class_ && classRole == TeamMemberClassRole.student) {
                                currentState.studentNumber.trim().takeIf(String::isNotEmpty)
                            } else {
                                null
                            },
                    ),
                )
            }
                .onSuccess { team ->
                    _uiState.update { state ->
                        state.copy(
                            joinState =
                                state.joinState.copy(
                                    inviteCode = inviteCode,
                                    isSubmitting = false,
                                    errorMessage = null,
                                    createdOrJoinedTeamId = team.id,
                                ),
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update { state ->
                        state.copy(
                            joinState =
                                state.joinState.copy(
                                    isSubmitting = false,
                                    errorMessage = throwable.userFacingMessage(),
                                ),
                        )
                    }
                }
        }
    }

    // Clears both completion ids together. The UI should call this after reacting, or it sees the
    // same id again.
    fun consumeCompletion() {
        _uiState.update { state ->
            state.copy(
                createState = state.createState.copy(createdOrJoinedTeamId = null),
                joinState = state.joinState.copy(createdOrJoinedTeamId = null),
            )
        }
    }

    // Tries the HTTP error body first and translates it. Otherwise it uses the exception message,
    // unless that is blank or starts with "HTTP " as Retrofit's HttpException messages do. Failing
    // both, it returns the default text.
    private fun Throwable.userFacingMessage(): String {
        httpErrorMessage()?.let { return it.toCreateJoinUserFacingMessage() }
        return message
            ?.takeIf { it.isNotBlank() && !it.startsWith("HTTP ") }
            ?: DefaultErrorMessage
    }

    // Returns the first non-empty trimmed value among message, error and code in a JSON object
    // body. A non-HttpException, an empty body or a body that is not a JSON object gives null. If
    // one of those keys holds an object or array, jsonPrimitive throws and the whole result
    // becomes null instead of trying the next key.
    private fun Throwable.httpErrorMessage(): String? {
        val exception = this as? HttpException ?: return null
        // The error body stream is read here, and an OkHttp response body can be read only once.
        val body = exception.response()?.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: return null
        return runCatching {
            val payload = Json.parseToJsonElement(body).jsonObject
            // Example: {"error":"Team member limit reached."} yields "Team member limit reached.",
            // which the mapping below matches after removing the period.
            listOf("message", "error", "code")
                .firstNotNullOfOrNull { key ->
                    payload[key]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
                }
        }.getOrNull()
    }

    // Matches after trimming and removing one trailing period, so " Invalid request. " matches.
    // Unknown text is returned as it came, untrimmed.
    private fun String.toCreateJoinUserFacingMessage(): String {
        return when (trim().removeSuffix(".")) {
            "Student number is already used in this team" -> "该学号已被使用。"
            "Invalid request" -> "请求参数无效。"
            "phone_verification_required", "Phone verification is required" -> "请先绑定手机号。"
            "Team creation limit reached for free user" -> "创建团队的数量已达上限，请开通个人会员提升团队创建上限。"
            "Team member limit reached for free team" -> "团队成员达到上限，无法加入，请联系管理员开通 VIP。"
            "Generated invite code is invalid" -> "生成的小队号/班级号无效，请稍后重试。"
            "Could not generate a unique team invite code" -> "无法生成唯一的小队号/班级号，请稍后重试。"
            "Class role is required when joining a class" -> "加入班级时请选择老师或学生身份。"
            "Team invite code was not found" -> "小队号/班级号不存在。"
            "Team member limit reached" -> "团队成员达到上限，无法加入。"
            "Student number is required for student members" -> "学生身份需要填写学号。"
            "Authentication is required" -> "请先登录。"
            "Education grade was not found" -> "年级不存在。"
            "Team invite code is not active" -> "小队号/班级号已关闭加入。"
            else -> this
        }
    }

    companion object {
        /**
         * Kotlin's Regex follows Java rules, where \d means only ASCII 0-9, while
         * normalizeInviteCode keeps any Unicode digit. So eight full-width digits pass
         * normalization but fail here.
         */
        private val inviteCodePattern = Regex("^\\d{8}$")
        private const val JoinInviteCodeRequiredMessage = "小队号/班级号必须是 8 位数字。"
        private const val JoinPreviewRequiredMessage = "请先识别编号。"
        private const val JoinClassRoleRequiredMessage = "请选择老师或学生身份。"
        private const val JoinStudentNumberRequiredMessage = "学生身份需要填写学号。"
        private const val JoinDisplayNameTooLongMessage = "昵称不能超过 40 个字。"
        private const val CreateNameRequiredMessage = "名称不能为空。"
        private const val CreateSchoolNameTooLongMessage = "学校名称不能超过 80 个字。"
        private const val CreateClassEducationGradeRequiredMessage = "请选择年级。"
        private const val DefaultErrorMessage = "请稍后重试。"
    }
}
