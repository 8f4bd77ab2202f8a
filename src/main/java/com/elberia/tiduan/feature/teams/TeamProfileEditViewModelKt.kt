/*
 * Supports the team edit form with preset class names, mapping a name onto a preset or a custom
 * option, and a weighted name-length limit in which Han characters cost three.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamType

val TeamProfileEditClassNameSuggestions = (1..20).map { "${it}班" }

const val TeamProfileEditCustomClassNameOption = "__custom__"

const val TeamProfileEditMaxWeightedNameLength = 24

private val HanCharacterRegex = Regex("\\p{IsHan}")

internal fun resolveTeamProfileEditClassNameState(name: String): TeamProfileEditClassNameState {
    val trimmedName = name.trim()
    // A trimmed name equal to a preset selects that preset with an empty custom field; anything
    // else, including an empty name, selects the custom sentinel and carries the name.
    return if (trimmedName in TeamProfileEditClassNameSuggestions) {
        TeamProfileEditClassNameState(customClassName = "", selectedClassName = trimmedName)
    } else {
        TeamProfileEditClassNameState(
            customClassName = trimmedName,
            selectedClassName = TeamProfileEditCustomClassNameOption,
        )
    }
}

internal fun teamProfileEditWeightedNameLength(name: String): Int {
    var length = 0
    var index = 0
    // Steps by code point, so a surrogate pair counts once; eight Han characters weigh 24 and pass
    // the limit, while nine weigh 27 and fail.
    while (index < name.length) {
        val codePoint = name.codePointAt(index)
        // Han characters count as three, everything else as one
        length += if (HanCharacterRegex.matches(String(Character.toChars(codePoint)))) 3 else 1
        index += Character.charCount(codePoint)
    }
    return length
}

internal fun isTeamProfileEditNameTooLong(name: String): Boolean =
    teamProfileEditWeightedNameLength(name.trim()) > TeamProfileEditMaxWeightedNameLength

internal fun teamProfileEditNameTooLongMessage(teamType: TeamType): String {
    // Only TeamType.team gets the first label; every other type gets the second.
    val teamLabel = if (teamType == TeamType.team) "小队" else "班级"
    return "${teamLabel}名不能超过 $TeamProfileEditMaxWeightedNameLength 个字符（中文按 3 个字符计算）。"
}
