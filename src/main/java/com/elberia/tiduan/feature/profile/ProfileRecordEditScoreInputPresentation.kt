/*
 * Wraps one nullable error text for a score input.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordEditScoreInputPresentation(
    val errorText: String?,
)
