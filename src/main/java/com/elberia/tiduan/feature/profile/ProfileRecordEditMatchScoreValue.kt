package com.elberia.tiduan.feature.profile

/**
 * Either score may be null independently of the other.
 */
internal data class ProfileRecordEditMatchScoreValue(
    val scoreAgainst: Int?,
    val scoreFor: Int?,
)
