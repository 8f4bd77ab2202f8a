/*
 * STAND-IN for the app's API server: teams and classes (create, invite codes, members, roles,
 * transfer), the member limits by tier and the free user's team creation limit.
 */
package com.elberia.tiduan.stubs.server

import com.elberia.tiduan.core.team.CreateTeamInput
import com.elberia.tiduan.core.team.DeleteTeamInput
import com.elberia.tiduan.core.team.DeleteTeamResponse
import com.elberia.tiduan.core.team.JoinTeamByInviteCodeInput
import com.elberia.tiduan.core.team.LeaveTeamResponse
import com.elberia.tiduan.core.team.PreviewTeamByInviteCodeInput
import com.elberia.tiduan.core.team.RemoveTeamMemberInput
import com.elberia.tiduan.core.team.SetTeamMemberAdminInput
import com.elberia.tiduan.core.team.TeamMemberClassRole
import com.elberia.tiduan.core.team.TeamMemberLimitTier
import com.elberia.tiduan.core.team.TeamMemberRole
import com.elberia.tiduan.core.team.TeamMemberUserView
import com.elberia.tiduan.core.team.TeamMemberView
import com.elberia.tiduan.core.team.TeamPreviewByInviteCodeResponse
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.TransferTeamInput
import com.elberia.tiduan.core.team.UpdateCurrentTeamMemberInput
import com.elberia.tiduan.core.team.UpdateTeamInput
import com.elberia.tiduan.core.team.UpdateTeamMemberInput

fun teamTypeOf(wire: String): TeamType = if (wire == "class") TeamType.class_ else TeamType.team

fun StandInState.isVipTeam(team: StandInState.Team): Boolean = activeEntitlement("team", team.id) != null
fun StandInState.memberLimit(team: StandInState.Team): Int = if (isVipTeam(team)) settings.vipTeamMemberLimit else settings.freeTeamMemberLimit

fun StandInState.memberView(member: StandInState.Member): TeamMemberView {
    val user = users.getValue(member.userId)
    return TeamMemberView(
        classRole = member.classRole?.let { TeamMemberClassRole.valueOf(it) },
        createdAt = member.createdAt.toString(),
        displayName = member.displayName,
        id = member.id,
        isAdmin = member.isAdmin,
        role = TeamMemberRole.valueOf(member.role),
        studentNumber = member.studentNumber,
        user = TeamMemberUserView(
            avatarFileId = user.avatarFileId,
            avatarUrl = user.avatarFileId?.let(::fileUrl),
            email = user.email,
            id = user.id,
            isPendingDeletion = user.deletionRequestedAt != null,
            name = user.name,
        ),
    )
}

fun StandInState.teamView(team: StandInState.Team): TeamView = TeamView(
    avatarFileId = team.avatarFileId,
    avatarUrl = team.avatarFileId?.let(::fileUrl),
    createdAt = team.createdAt.toString(),
    creatorUserId = team.creatorUserId,
    description = team.description,
    educationGrade = gradeView(team.educationGradeId),
    id = team.id,
    inviteCode = team.inviteCode,
    inviteJoinEnabled = team.inviteJoinEnabled,
    memberCheckinManagementEnabled = team.memberCheckinManagementEnabled,
    memberLimit = memberLimit(team),
    memberLimitTier = if (isVipTeam(team)) TeamMemberLimitTier.vip else TeamMemberLimitTier.free,
    members = team.members.map { memberView(it) },
    name = team.name,
    schoolName = team.schoolName,
    teamType = teamTypeOf(team.teamType),
    updatedAt = team.updatedAt.toString(),
)

fun StandInState.teamOf(teamId: String): StandInState.Team = teams[teamId.trim()] ?: notFound("Team was not found")

/** The caller's membership, or 404 for a team the caller cannot see. */
fun StandInState.membership(teamId: String, userId: String): Pair<StandInState.Team, StandInState.Member> {
    val team = teamOf(teamId)
    return team to (team.memberOf(userId) ?: notFound("Team was not found"))
}

fun StandInState.Member.isManager(): Boolean = role == "owner" || isAdmin

private fun StandInState.manager(teamId: String, userId: String): Pair<StandInState.Team, StandInState.Member> =
    membership(teamId, userId).also { (_, member) -> if (!member.isManager()) forbidden("Only the team owner or an admin can do this") }

private fun StandInState.owner(teamId: String, userId: String): Pair<StandInState.Team, StandInState.Member> =
    membership(teamId, userId).also { (_, member) -> if (member.role != "owner") forbidden("Only the team owner can do this") }

private fun requirePhone(user: StandInState.User) {
    if (user.phone == null) forbidden("Phone verification is required", "phone_verification_required")
}

private fun StandInState.applyProfile(team: StandInState.Team, member: StandInState.Member, classRole: TeamMemberClassRole?, displayName: String?, studentNumber: String?) {
    val name = displayName?.trim()?.takeIf { it.isNotEmpty() }
    ensure((name?.length ?: 0) <= 40, "Display name must be at most 40 characters")
    val number = studentNumber?.trim()?.takeIf { it.isNotEmpty() }
    ensure(number == null || number.all(Char::isDigit), "Student number must contain only digits")
    if (team.teamType == "class") {
        val role = classRole ?: member.classRole?.let { TeamMemberClassRole.valueOf(it) } ?: invalid("Class role is required when joining a class")
        ensure(role != TeamMemberClassRole.unknown, "Invalid request")
        if (role == TeamMemberClassRole.student) {
            if (number == null) invalid("Student number is required for student members")
            if (team.members.any { it !== member && it.studentNumber == number }) conflict("Student number is already used in this team")
        }
        member.classRole = role.name
        member.studentNumber = if (role == TeamMemberClassRole.student) number else null
    }
    member.displayName = name
}

private fun StandInState.applyTeamFields(team: StandInState.Team, avatarFileId: String?, description: String, educationGradeId: String?, name: String, schoolName: String?, inviteJoinEnabled: Boolean, memberCheckinManagementEnabled: Boolean) {
    val trimmed = name.trim()
    ensure(trimmed.isNotEmpty() && trimmed.length <= 40, "Team name must be 1 to 40 characters")
    ensure(description.length <= 200, "Description must be at most 200 characters")
    if (team.teamType == "class") {
        if (gradeView(educationGradeId) == null) notFound("Education grade was not found")
        ensure((schoolName?.trim()?.length ?: 0) <= 80, "School name must be at most 80 characters")
        team.educationGradeId = educationGradeId
        team.schoolName = schoolName?.trim()?.takeIf { it.isNotEmpty() }
    }
    avatarFileId?.let { id -> if (files[id]?.status != "ready") invalid("Avatar file was not found") }
    team.avatarFileId = avatarFileId
    team.name = trimmed
    team.description = description.trim()
    team.inviteJoinEnabled = inviteJoinEnabled
    team.memberCheckinManagementEnabled = memberCheckinManagementEnabled
    team.updatedAt = now()
}

fun teamRoutes(server: StandInServer) = with(server) {
    route("GET", "/api/teams") { call ->
        val user = call.user()
        call.ok(call.state.teams.values.filter { it.memberOf(user.id) != null }.map { call.state.teamView(it) })
    }
    route("POST", "/api/teams") { call ->
        val user = call.user()
        val input = call.body<CreateTeamInput>()
        ensure(input.teamType != TeamType.unknown, "Invalid request")
        requirePhone(user)
        val state = call.state
        val owned = state.teams.values.count { team -> team.memberOf(user.id)?.role == "owner" }
        if (state.activeEntitlement("user", user.id) == null && owned >= state.settings.freeUserTeamCreationLimit) {
            forbidden("Team creation limit reached for free user", "team_creation_limit_reached")
        }
        val team = StandInState.Team(state.newId("team"), if (input.teamType == TeamType.class_) "class" else "team", state.newInviteCode(), user.id, state.now())
        state.applyTeamFields(team, input.avatarFileId, input.description, input.educationGradeId, input.name, input.schoolName, input.inviteJoinEnabled, input.memberCheckinManagementEnabled)
        team.members += StandInState.Member(state.newId("member"), user.id, "owner", team.createdAt).apply {
            if (team.teamType == "class") classRole = "teacher"
        }
        state.teams[team.id] = team
        call.ok(state.teamView(team))
    }
    route("POST", "/api/teams/update") { call ->
        val user = call.user()
        val input = call.body<UpdateTeamInput>()
        val (team, _) = call.state.manager(input.teamId, user.id)
        ensure(teamTypeOf(team.teamType) == input.teamType, "Team type cannot be changed")
        call.state.applyTeamFields(team, input.avatarFileId, input.description, input.educationGradeId, input.name, input.schoolName, input.inviteJoinEnabled, input.memberCheckinManagementEnabled)
        call.ok(call.state.teamView(team))
    }
    route("POST", "/api/teams/preview-by-code") { call ->
        val user = call.user()
        val team = call.state.activeTeamByCode(call.body<PreviewTeamByInviteCodeInput>().inviteCode)
        call.ok(TeamPreviewByInviteCodeResponse(
            currentMember = team.memberOf(user.id)?.let { call.state.memberView(it) },
            educationGrade = call.state.gradeView(team.educationGradeId),
            members = team.members.map { call.state.memberView(it) },
            name = team.name,
            schoolName = team.schoolName,
            teamId = team.id,
            teamType = teamTypeOf(team.teamType),
        ))
    }
    route("POST", "/api/teams/join") { call ->
        val user = call.user()
        val input = call.body<JoinTeamByInviteCodeInput>()
        val state = call.state
        val team = state.activeTeamByCode(input.inviteCode)
        requirePhone(user)
        if (team.memberOf(user.id) != null) conflict("Already a member of this team")
        if (team.members.size >= state.memberLimit(team)) {
            conflict(if (state.isVipTeam(team)) "Team member limit reached" else "Team member limit reached for free team", "team_member_limit_reached")
        }
        val member = StandInState.Member(state.newId("member"), user.id, "member", state.now())
        state.applyProfile(team, member, input.classRole, input.displayName, input.studentNumber)
        team.members += member
        team.updatedAt = state.now()
        call.ok(state.teamView(team))
    }
    route("POST", "/api/teams/leave") { call ->
        val user = call.user()
        val (team, member) = call.state.membership(call.body<DeleteTeamInput>().teamId, user.id)
        if (member.role == "owner") conflict("Team owner cannot leave the team; transfer or delete it")
        team.members.remove(member)
        call.ok(LeaveTeamResponse(teamId = team.id))
    }
    route("POST", "/api/teams/delete") { call ->
        val user = call.user()
        val (team, _) = call.state.owner(call.body<DeleteTeamInput>().teamId, user.id)
        call.state.teams.remove(team.id)
        call.state.tasks.values.filter { it.teamId == team.id }.forEach { it.deleted = true }
        call.state.plans.values.filter { it.teamId == team.id }.forEach { it.deleted = true }
        call.ok(DeleteTeamResponse(teamId = team.id))
    }
    route("POST", "/api/teams/members/me/update") { call ->
        val user = call.user()
        val input = call.body<UpdateCurrentTeamMemberInput>()
        val (team, member) = call.state.membership(input.teamId, user.id)
        call.state.applyProfile(team, member, input.classRole, input.displayName, input.studentNumber)
        call.ok(call.state.teamView(team))
    }
    route("POST", "/api/teams/members/update") { call ->
        val user = call.user()
        val input = call.body<UpdateTeamMemberInput>()
        val (team, _) = call.state.manager(input.teamId, user.id)
        val member = team.members.firstOrNull { it.id == input.memberId } ?: notFound("Team member was not found")
        call.state.applyProfile(team, member, input.classRole, input.displayName, input.studentNumber)
        call.ok(call.state.teamView(team))
    }
    route("POST", "/api/teams/members/remove") { call ->
        val user = call.user()
        val input = call.body<RemoveTeamMemberInput>()
        val (team, me) = call.state.manager(input.teamId, user.id)
        val member = team.members.firstOrNull { it.id == input.memberId } ?: notFound("Team member was not found")
        if (member === me || member.role == "owner") forbidden("This member cannot be removed")
        if (me.role != "owner" && member.isAdmin) forbidden("Admins cannot remove other admins")
        team.members.remove(member)
        call.ok(call.state.teamView(team))
    }
    route("POST", "/api/teams/members/admin") { call ->
        val user = call.user()
        val input = call.body<SetTeamMemberAdminInput>()
        val (team, me) = call.state.owner(input.teamId, user.id)
        val member = team.members.firstOrNull { it.id == input.memberId } ?: notFound("Team member was not found")
        if (member === me || member.role == "owner") forbidden("The owner's admin flag cannot be changed")
        member.isAdmin = input.isAdmin
        call.ok(call.state.teamView(team))
    }
    route("POST", "/api/teams/transfer") { call ->
        val user = call.user()
        val input = call.body<TransferTeamInput>()
        val (team, me) = call.state.owner(input.teamId, user.id)
        val member = team.members.firstOrNull { it.id == input.memberId } ?: notFound("Team member was not found")
        if (member === me) invalid("Team is already owned by this member")
        me.role = "member"
        member.role = "owner"
        member.isAdmin = false
        team.updatedAt = call.state.now()
        call.ok(call.state.teamView(team))
    }
}

private fun StandInState.activeTeamByCode(code: String): StandInState.Team {
    val team = teams.values.firstOrNull { it.inviteCode == code.trim() } ?: notFound("Team invite code was not found")
    if (!team.inviteJoinEnabled) forbidden("Team invite code is not active", "invite_code_inactive")
    return team
}
