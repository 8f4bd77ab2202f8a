/*
 * Shared limits, option values and pure helpers for creating and joining teams. Nothing here keeps
 * state, so each helper's result depends only on its argument.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamType

// Option value that stands for a user-entered class name instead of a suggestion
const val TeamCreateCustomClassNameOption = "__custom_class_name__"
const val TeamCreateMaxNameWeightedLength = 24
const val TeamCreateMaxSchoolNameLength = 80
const val TeamJoinMaxDisplayNameLength = 40
const val teamCreationVipNotice = "\u521b\u5efa\u591a\u4e2a\u5c0f\u961f/\u73ed\u7ea7\u9700\u5f00\u901a VIP"

/**
 * Twenty suggestions, built once, each one the number 1 to 20 followed by the same suffix.
 */
val TeamCreateClassNameSuggestions: List<String> =
    (1..20).map { number -> "${number}\u73ed" }

// Han characters count as 3, every other code point as 1
fun weightedNameLength(name: String): Int {
    // Steps by code point, so a surrogate pair counts once. For example, "A" plus two Han
    // characters weighs 1+3+3=7.
    var weightedLength = 0
    var index = 0
    while (index < name.length) {
        val codePoint = name.codePointAt(index)
        weightedLength += if (isHanCodePoint(codePoint)) 3 else 1
        index += Character.charCount(codePoint)
    }
    return weightedLength
}

private fun isHanCodePoint(codePoint: Int): Boolean =
    codePoint in 0x3400..0x4DBF ||
        codePoint in 0x4E00..0x9FFF ||
        codePoint in 0xF900..0xFAFF ||
        codePoint in 0x20000..0x2A6DF ||
        codePoint in 0x2A700..0x2B73F ||
        codePoint in 0x2B740..0x2B81F ||
        codePoint in 0x2B820..0x2CEAF ||
        codePoint in 0x2CEB0..0x2EBEF ||
        codePoint in 0x2F800..0x2FA1F

internal fun teamTypeDisplayName(teamType: TeamType): String =
    if (teamType == TeamType.team) "小队" else "班级"

/**
 * Keeps only digit characters, then the first eight, so "12-34 5678 90" becomes "12345678".
 */
internal fun normalizeInviteCode(inviteCode: String): String =
    inviteCode
        .filter(Char::isDigit)
        .take(8)
