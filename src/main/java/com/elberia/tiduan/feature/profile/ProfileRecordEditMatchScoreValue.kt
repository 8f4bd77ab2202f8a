/*
 * Parses typed match scores into numbers, returning null for invalid input.
 */
package com.elberia.tiduan.feature.profile

internal data class ProfileRecordEditMatchScoreValue(
    val scoreAgainst: Int?,
    val scoreFor: Int?,
)

internal fun profileRecordEditParseMatchScoreInput(
    input: ProfileRecordEditMatchScoreInput,
): ProfileRecordEditMatchScoreValue? {
    val scoreForText = input.scoreForText.trim()
    val scoreAgainstText = input.scoreAgainstText.trim()
    /**
     * Both fields blank gives a value with two nulls, unlike the null returned for invalid input.
     */
    if (scoreForText.isEmpty() && scoreAgainstText.isEmpty()) {
        return ProfileRecordEditMatchScoreValue(scoreAgainst = null, scoreFor = null)
    }

    /**
     * A single blank side fails toIntOrNull and returns null.
     */
    val scoreFor = scoreForText.toIntOrNull() ?: return null
    val scoreAgainst = scoreAgainstText.toIntOrNull() ?: return null
    /**
     * Bounds are inclusive: 200 passes, while 201 or -1 returns null.
     */
    return if (scoreFor in 0..200 && scoreAgainst in 0..200) {
        ProfileRecordEditMatchScoreValue(scoreAgainst = scoreAgainst, scoreFor = scoreFor)
    } else {
        null
    }
}
