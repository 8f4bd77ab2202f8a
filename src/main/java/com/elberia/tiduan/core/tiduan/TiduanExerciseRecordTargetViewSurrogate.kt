package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * Wire form of TiduanExerciseRecordTargetView, read and written by
 * TiduanExerciseRecordTargetViewSerializer; checkinTaskId and checkinTask may be absent.
 */
@Serializable
internal data class TiduanExerciseRecordTargetViewSurrogate(
    val checkinTaskId: String? = null,
    val checkinTask: TiduanExerciseRecordCheckinTaskView? = null,
    val team: TiduanExerciseRecordTeamView,
)
