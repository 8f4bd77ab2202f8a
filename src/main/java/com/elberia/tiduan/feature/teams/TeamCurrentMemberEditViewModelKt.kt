/*
 * Holds shared helpers that normalize member display names and student numbers for the edit form.
 */
@file:JvmName("TeamCurrentMemberEditViewModelKt")

package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberView

val TeamMemberView.normalizedDisplayName: String?
    get() = displayName?.trim()?.takeIf(String::isNotEmpty)

/**
 * Missing, non-numeric or out-of-range input becomes "1", and " 05 " becomes "5".
 */
fun normalizedStudentNumber(value: String?): String =
    value
        ?.trim()
        ?.toIntOrNull()
        ?.takeIf { number -> number in TeamClassStudentNumberMin..TeamClassStudentNumberMax }
        ?.toString()
        ?: "1"

const val TeamClassStudentNumberMin = 1
const val TeamClassStudentNumberMax = 300
