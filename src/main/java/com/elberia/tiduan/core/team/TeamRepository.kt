/*
 * Sends team requests to the API service after cleaning and checking each one, and filters the
 * team list it gets back. Each write method first runs a private normalized() extension or a
 * shared top-level helper. These trim strings, reject blank IDs, malformed invite codes, missing
 * required fields and unknown enum values with IllegalArgumentException, and clear fields that do
 * not apply to the chosen team type or class role. The service is called only after that step
 * returns, so a rejected input never produces a request. The only state is the injected service,
 * and @Singleton makes one instance shared.
 */
package com.elberia.tiduan.core.team

import com.elberia.tiduan.core.network.TiduanApiService

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TeamRepository @Inject constructor(
    private val api: TiduanApiService,
) {
    // Teams carrying enum values this client does not know are left out.
    suspend fun listTeams(): List<TeamView> {
        val teams = api.teams()
        // When every team is known, the list from the API is returned as it is, with no copy made;
        // otherwise filter keeps the known ones in their original order, so three teams with one
        // unknown give two.
        return if (teams.all { it.hasKnownResponseEnumValues }) teams else teams.filter { it.hasKnownResponseEnumValues }
    }

    suspend fun createTeam(input: CreateTeamInput): TeamView =
        api.createTeam(input.normalized())

    suspend fun updateTeam(input: UpdateTeamInput): TeamView =
        api.updateTeam(input.normalized())

    suspend fun previewInviteCode(inviteCode: String): TeamPreviewByInviteCodeResponse =
        api.previewTeamByInviteCode(PreviewTeamByInviteCodeInput(inviteCode.normalizedInviteCode()))

    suspend fun joinTeam(input: JoinTeamByInviteCodeInput): TeamView =
        api.joinTeam(input.normalized())

    suspend fun leaveTeam(teamId: String): LeaveTeamResponse =
        api.leaveTeam(DeleteTeamInput(teamId.normalizedTeamId()))

    suspend fun deleteTeam(teamId: String): DeleteTeamResponse =
        api.deleteTeam(DeleteTeamInput(teamId.normalizedTeamId()))

    suspend fun transferTeam(teamId: String, memberId: String): TeamView =
        api.transferTeam(TransferTeamInput(memberId = memberId.normalizedMemberId(), teamId = teamId.normalizedTeamId()))

    suspend fun updateCurrentTeamMember(input: UpdateCurrentTeamMemberInput): TeamView =
        api.updateCurrentTeamMember(input.normalized())

    suspend fun updateTeamMember(input: UpdateTeamMemberInput): TeamView =
        api.updateTeamMember(input.normalized())

    suspend fun setTeamMemberAdmin(input: SetTeamMemberAdminInput): TeamView =
        api.setTeamMemberAdmin(input.normalized())

    suspend fun removeTeamMember(input: RemoveTeamMemberInput): TeamView =
        api.removeTeamMember(input.normalized())

    private fun CreateTeamInput.normalized(): CreateTeamInput {
        // Trimming first means a name of only spaces counts as blank and is rejected.
        val normalizedName = name.trim()
        require(normalizedName.isNotEmpty()) { "Team name must not be blank." }
        return when (teamType) {
            // A plain team never sends grade or school, even if the caller filled them in, so
            // values left over from a class form are dropped.
            TeamType.team -> copy(
                avatarFileId = avatarFileId.trimToNull(),
                description = description.trim(),
                educationGradeId = null,
                name = normalizedName,
                schoolName = null,
            )
            // A class must have a grade; the school is optional, and a blank school becomes null
            // rather than an empty string.
            TeamType.class_ -> copy(
                avatarFileId = avatarFileId.trimToNull(),
                description = description.trim(),
                educationGradeId = educationGradeId.trimToNonEmpty("Education grade is required."),
                name = normalizedName,
                schoolName = schoolName.trimToNull(),
            )
            // The unknown type can come back from the server but may never be written back.
            TeamType.unknown -> throw IllegalArgumentException("Unknown team type cannot be submitted.")
        }
    }

    /**
     * Follows the same rules as CreateTeamInput.normalized, with a team ID that must also be
     * non-blank after trimming.
     */
    private fun UpdateTeamInput.normalized(): UpdateTeamInput {
        val normalizedName = name.trim()
        require(normalizedName.isNotEmpty()) { "Team name must not be blank." }
        return when (teamType) {
            TeamType.team -> copy(
                avatarFileId = avatarFileId.trimToNull(),
                description = description.trim(),
                educationGradeId = null,
                name = normalizedName,
                schoolName = null,
                teamId = teamId.normalizedTeamId(),
            )
            TeamType.class_ -> copy(
                avatarFileId = avatarFileId.trimToNull(),
                description = description.trim(),
                educationGradeId = educationGradeId.trimToNonEmpty("Education grade is required."),
                name = normalizedName,
                schoolName = schoolName.trimToNull(),
                teamId = teamId.normalizedTeamId(),
            )
            TeamType.unknown -> throw IllegalArgumentException("Unknown team type cannot be submitted.")
        }
    }

    private fun JoinTeamByInviteCodeInput.normalized(): JoinTeamByInviteCodeInput {
        // The number is checked for digits before the role is looked at, so a teacher who sends
        // "12a" is still rejected even though the teacher branch would drop it.
        val normalizedStudentNumber = studentNumber.trimToNull()?.also { value ->
            require(value.all(Char::isDigit)) { "Student number must contain only digits." }
        }
        return when (classRole) {
            TeamMemberClassRole.student -> copy(
                displayName = displayName.trimToNull(),
                inviteCode = inviteCode.normalizedInviteCode(),
                studentNumber = normalizedStudentNumber ?: throw IllegalArgumentException("Student number is required."),
            )
            // A teacher never carries a student number.
            TeamMemberClassRole.teacher -> copy(
                classRole = TeamMemberClassRole.teacher,
                displayName = displayName.trimToNull(),
                inviteCode = inviteCode.normalizedInviteCode(),
                studentNumber = null,
            )
            // With no role given, a student number is optional but is kept if it is present.
            null -> copy(
                displayName = displayName.trimToNull(),
                inviteCode = inviteCode.normalizedInviteCode(),
                studentNumber = normalizedStudentNumber,
            )
            TeamMemberClassRole.unknown -> throw IllegalArgumentException("Unknown class role cannot be submitted.")
        }
    }

    private fun UpdateCurrentTeamMemberInput.normalized(): UpdateCurrentTeamMemberInput {
        // The class role, display name and student number follow the same rules as joining a team,
        // through the shared helper.
        val profile = normalizedMemberProfile(classRole, displayName, studentNumber)
        return copy(
            classRole = profile.classRole,
            displayName = profile.displayName,
            studentNumber = profile.studentNumber,
            teamId = teamId.normalizedTeamId(),
        )
    }

    private fun UpdateTeamMemberInput.normalized(): UpdateTeamMemberInput {
        val profile = normalizedMemberProfile(classRole, displayName, studentNumber)
        return copy(
            classRole = profile.classRole,
            displayName = profile.displayName,
            memberId = memberId.normalizedMemberId(),
            studentNumber = profile.studentNumber,
            teamId = teamId.normalizedTeamId(),
        )
    }

    /**
     * Only the two IDs are trimmed and checked here; the remaining fields are passed through
     * unchanged.
     */
    private fun SetTeamMemberAdminInput.normalized(): SetTeamMemberAdminInput =
        copy(
            memberId = memberId.normalizedMemberId(),
            teamId = teamId.normalizedTeamId(),
        )

    private fun RemoveTeamMemberInput.normalized(): RemoveTeamMemberInput =
        copy(
            memberId = memberId.normalizedMemberId(),
            teamId = teamId.normalizedTeamId(),
        )
}
