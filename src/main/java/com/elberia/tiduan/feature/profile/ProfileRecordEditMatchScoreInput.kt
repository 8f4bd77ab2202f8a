/*
 * Keeps the raw text of both match score fields as typed, before parsing.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordEditMatchScoreInput(
    val scoreAgainstText: String,
    val scoreForText: String,
)
