/*
 * Serializable result with the record, scope and check-in task fields of the removal request, plus
 * a removed flag and a teamId.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanRemoveExerciseRecordTargetResponse(
    val checkinTaskId: String?,
    val recordId: String,
    val removed: Boolean,
    val scope: TiduanTeamExerciseRecordScope,
    val teamId: String
)
