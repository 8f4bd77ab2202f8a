/*
 * Serializable record scope with two named values plus an unknown constant.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanTeamExerciseRecordScopeSerializer::class)
enum class TiduanTeamExerciseRecordScope {
    free,
    task,
    unknown,
}
