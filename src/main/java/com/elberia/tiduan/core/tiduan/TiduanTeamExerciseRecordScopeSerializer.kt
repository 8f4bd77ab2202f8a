/*
 * Gives the shared enum serializer a map from the wire strings free and task to scope constants.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TiduanTeamExerciseRecordScopeSerializer : TiduanUnknownEnumSerializer<TiduanTeamExerciseRecordScope>(
    "TiduanTeamExerciseRecordScope",
    mapOf(
        "free" to TiduanTeamExerciseRecordScope.free,
        "task" to TiduanTeamExerciseRecordScope.task,
    ),
    TiduanTeamExerciseRecordScope.unknown,
)
