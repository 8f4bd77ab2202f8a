/*
 * Serializable request naming the exercise record and scope to remove; checkinTaskId may be left
 * out and defaults to null.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanRemoveExerciseRecordTargetInput(
    val checkinTaskId: String? = null,
    val recordId: String,
    val scope: TiduanTeamExerciseRecordScope
)
