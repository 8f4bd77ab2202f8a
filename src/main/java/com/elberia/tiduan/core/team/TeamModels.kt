/*
 * Derives permission checks, role labels, member ordering and display names for a team from its
 * member list and the viewer's user id. Each permission check first resolves the viewer through
 * currentMemberFor, which trims the id and gives null for blank or absent users, so non-members
 * get false or null. Roles rank owner above admin above plain member, and the display helpers
 * reuse that ranking and fall back through trimmed names to the user id.
 */
package com.elberia.tiduan.core.team

val TeamView.memberCount: Int get() = members.size

/**
 * True when all enum fields decoded to known values (not .unknown).
 */
val TeamView.hasKnownResponseEnumValues: Boolean get() =
    teamType != TeamType.unknown &&
    memberLimitTier != TeamMemberLimitTier.unknown

/**
 * Invite previews only carry a team type, so only that field is checked.
 */
val TeamPreviewByInviteCodeResponse.hasKnownResponseEnumValues: Boolean get() =
    teamType != TeamType.unknown

// Looks up the member for the given user id; a blank id matches nobody.
fun TeamView.currentMemberFor(userId: String): TeamMemberView? {
    // Only the argument is trimmed; stored ids are compared as-is, so " u1" finds member "u1" but
    // a stored " u1" is never matched.
    val normalizedUserId = userId.trim().takeIf { it.isNotEmpty() } ?: return null
    return members.firstOrNull { it.user.id == normalizedUserId }
}

fun TeamView.isOwnedBy(userId: String): Boolean {
    return currentMemberFor(userId)?.role == TeamMemberRole.owner
}

fun TeamView.canCreateCheckIns(currentUserId: String): Boolean {
    val currentMember = currentMemberFor(currentUserId) ?: return false
    // The team-wide flag lets any plain member create check-ins, but only after the membership
    // check above passes.
    return currentMember.role == TeamMemberRole.owner ||
        currentMember.isAdmin ||
        memberCheckinManagementEnabled
}

fun TeamView.canManageCheckIns(currentUserId: String): Boolean {
    val currentMember = currentMemberFor(currentUserId) ?: return false
    return currentMember.role == TeamMemberRole.owner || currentMember.isAdmin
}

fun TeamView.memberManagementMode(currentUserId: String): TeamMemberManagementMode? {
    val currentMember = currentMemberFor(currentUserId) ?: return null
    // Owner is tested before admin, so an owner also flagged admin still gets owner management;
    // plain members get null like non-members.
    if (currentMember.role == TeamMemberRole.owner) {
        return TeamMemberManagementMode.ownerManagement
    }
    if (currentMember.isAdmin) {
        return TeamMemberManagementMode.adminRemoval
    }
    return null
}

// Nobody removes themselves or the owner; admins may only remove non-admins.
fun TeamView.canRemoveMember(currentUserId: String, member: TeamMemberView): Boolean {
    val currentMember = currentMemberFor(currentUserId) ?: return false
    // The trimmed id is compared because currentMemberFor matched the trimmed form; without
    // trimming, " u1" could remove "u1".
    if (member.user.id == currentUserId.trim() || member.role == TeamMemberRole.owner) {
        return false
    }
    // Example: an admin removing another admin gets false, while the owner may remove either.
    return currentMember.role == TeamMemberRole.owner ||
        (currentMember.isAdmin && !member.isAdmin)
}

fun TeamView.canEditClassRole(currentUserId: String, member: TeamMemberView): Boolean {
    val currentMember = currentMemberFor(currentUserId) ?: return false
    if (teamType != TeamType.class_) {
        return false
    }
    // The target is matched by membership record id, so a member view not in this team's list is
    // rejected.
    if (members.none { it.id == member.id }) {
        return false
    }
    return currentMember.role == TeamMemberRole.owner || currentMember.isAdmin
}

fun TeamView.canSetAdmin(currentUserId: String, member: TeamMemberView): Boolean {
    val currentMember = currentMemberFor(currentUserId) ?: return false
    // Only the owner may toggle admin, never on themselves or on the owner.
    return currentMember.role == TeamMemberRole.owner &&
        member.role != TeamMemberRole.owner &&
        member.user.id != currentUserId.trim()
}

// Managers can handle any check-in; other members only the ones they created.
fun TeamView.canManageCheckInItem(currentUserId: String, creatorUserId: String): Boolean {
    val normalizedCurrentUserId = currentUserId.trim().takeIf { it.isNotEmpty() } ?: return false
    val normalizedCreatorUserId = creatorUserId.trim().takeIf { it.isNotEmpty() } ?: return false
    // Example: viewer "u1" and creator " u1" both trim to "u1", so a plain member who created the
    // item passes; a non-member never does.
    return canManageCheckIns(normalizedCurrentUserId) ||
        (currentMemberFor(normalizedCurrentUserId) != null &&
            normalizedCurrentUserId == normalizedCreatorUserId)
}

// Owner first, then admins, then everyone else; ties sorted by display name.
fun TeamView.displayMembers(): List<TeamMemberView> {
    return members.sortedWith(
        compareBy(
            { it.displayPriority() },
            { it.displaySortName() },
        )
    )
}

/**
 * Owner is checked before admin, matching displayPriority.
 */
fun TeamMemberView.roleDisplayText(): String {
    if (role == TeamMemberRole.owner) {
        return "\u521b\u5efa\u4eba"
    }
    if (isAdmin) {
        return "\u7ba1\u7406\u5458"
    }
    return "\u6210\u5458"
}

fun TeamMemberView.classRoleDisplayText(): String? {
    return when (classRole) {
        TeamMemberClassRole.teacher -> "\u6559\u5e08"
        TeamMemberClassRole.student -> "\u5b66\u751f"
        // Unknown and null both yield null, so callers have no class role text to show.
        TeamMemberClassRole.unknown, null -> null
    }
}

/**
 * A blank or whitespace-only display name falls through to the user name, then to the raw user id.
 */
val TeamMemberView.teamDisplayName: String get() =
    normalizedMemberDisplayName(displayName)
        ?: normalizedMemberDisplayName(user.name)
        ?: user.id

/**
 * Gives the same three labels as roleDisplayText; the team receiver is not read.
 */
fun TeamView.displayPermissionText(member: TeamMemberView): String {
    if (member.role == TeamMemberRole.owner) {
        return "\u521b\u5efa\u4eba"
    }
    if (member.isAdmin) {
        return "\u7ba1\u7406\u5458"
    }
    return "\u6210\u5458"
}

fun TeamView.classRoleDetailText(member: TeamMemberView): String? {
    return when (member.classRole) {
        TeamMemberClassRole.teacher -> "\u6559\u5e08"
        // A non-blank trimmed student number is appended to the student text; otherwise a fixed
        // placeholder suffix is used.
        TeamMemberClassRole.student ->
            member.studentNumber?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { "\u5b66\u751f \u00b7 \u5b66\u53f7 $it" }
                ?: "\u5b66\u751f \u00b7 \u672a\u8bbe\u7f6e\u5b66\u53f7"
        TeamMemberClassRole.unknown, null -> null
    }
}

// Classes show "school-grade-name" with placeholders for missing parts.
val TeamView.informationDisplayName: String get() =
    when (teamType) {
        // Example: a blank school and null grade fill the first two slots with the placeholder,
        // joined by hyphens to the trimmed name; team names are returned untrimmed.
        TeamType.class_ -> listOf(
            normalizedClassInformationPart(schoolName) ?: "\u672a\u8bbe\u7f6e",
            normalizedClassInformationPart(educationGrade?.name) ?: "\u672a\u8bbe\u7f6e",
            normalizedClassInformationPart(name) ?: "\u672a\u8bbe\u7f6e",
        ).joinToString("-")
        TeamType.team -> name
        TeamType.unknown -> name
    }

private fun normalizedClassInformationPart(value: String?): String? {
    return value?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * These ranks are the primary sort key in displayMembers.
 */
private fun TeamMemberView.displayPriority(): Int {
    if (role == TeamMemberRole.owner) {
        return 0
    }
    if (isAdmin) {
        return 1
    }
    return 2
}

/**
 * Ties sort by natural String order, which is case-sensitive.
 */
private fun TeamMemberView.displaySortName(): String {
    return teamDisplayName
}

private fun normalizedMemberDisplayName(value: String?): String? {
    return value?.trim()?.takeIf { it.isNotEmpty() }
}
