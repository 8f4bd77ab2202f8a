/*
 * Supplies the shared trimming and validation helpers used by TeamRepository. Each helper either
 * returns the trimmed value or throws IllegalArgumentException with a readable message. JvmName
 * fixes the generated Java class name for these top-level functions.
 */
@file:JvmName("TeamRepositoryKt")

package com.elberia.tiduan.core.team

/**
 * The pattern is anchored at both ends, so exactly eight digits must make up the whole trimmed
 * string.
 */
private val inviteCodePattern = Regex("^\\d{8}$")

internal fun String.normalizedInviteCode(): String =
    trim().also { normalized ->
        require(inviteCodePattern.matches(normalized)) { "Invite code must be exactly 8 digits." }
    }

internal fun String.normalizedTeamId(): String = trim().also { normalized ->
    require(normalized.isNotEmpty()) { "Team ID must not be blank." }
}

internal fun String.normalizedMemberId(): String = trim().also { normalized ->
    require(normalized.isNotEmpty()) { "Member ID must not be blank." }
}

/**
 * Checks a member profile by role: a student must have a digits-only number, a teacher's number is
 * dropped, and with no role the number stays optional. Any number given is checked for digits in
 * every case, and the unknown role always throws.
 */
internal fun normalizedMemberProfile(
    classRole: TeamMemberClassRole?,
    displayName: String?,
    studentNumber: String?,
): NormalizedMemberProfile {
    val normalizedStudentNumber = studentNumber.trimToNull()?.also { value ->
        require(value.all(Char::isDigit)) { "Student number must contain only digits." }
    }
    return when (classRole) {
        TeamMemberClassRole.student -> NormalizedMemberProfile(
            classRole = TeamMemberClassRole.student,
            displayName = displayName.trimToNull(),
            studentNumber = normalizedStudentNumber ?: throw IllegalArgumentException("Student number is required."),
        )
        TeamMemberClassRole.teacher -> NormalizedMemberProfile(
            classRole = TeamMemberClassRole.teacher,
            displayName = displayName.trimToNull(),
            studentNumber = null,
        )
        null -> NormalizedMemberProfile(
            classRole = null,
            displayName = displayName.trimToNull(),
            studentNumber = normalizedStudentNumber,
        )
        TeamMemberClassRole.unknown -> throw IllegalArgumentException("Unknown class role cannot be submitted.")
    }
}

/**
 * null, "" and "   " all give null, while " a " gives "a".
 */
internal fun String?.trimToNull(): String? = this?.trim()?.takeIf(String::isNotEmpty)

/**
 * Like trimToNull, but a missing value throws with the caller's message.
 */
internal fun String?.trimToNonEmpty(message: String): String =
    trimToNull() ?: throw IllegalArgumentException(message)
