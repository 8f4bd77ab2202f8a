/*
 * Holds an exercise record target: a required team view and an optional check-in task, plus a task
 * id that is derived when not given. Equality, hashing and text output are written by hand over
 * the derived id, the task and the team. Serialization goes through a custom serializer.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanExerciseRecordTargetViewSerializer::class)
class TiduanExerciseRecordTargetView(
    checkinTaskId: String? = null,
    val checkinTask: TiduanExerciseRecordCheckinTaskView? = null,
    val team: TiduanExerciseRecordTeamView,
) {
    // Falls back to the id of the embedded check-in task when no id is given.
    val checkinTaskId: String? = checkinTaskId ?: checkinTask?.id

    /**
     * Compares the derived id, so a view built with a null id and a task whose id is "t1" equals
     * one built with id "t1" and the same task.
     */
    override fun equals(other: Any?): Boolean =
        other is TiduanExerciseRecordTargetView &&
            checkinTaskId == other.checkinTaskId &&
            checkinTask == other.checkinTask &&
            team == other.team

    /**
     * Uses 0 for null parts and multiplier 31, matching the fields equals compares.
     */
    override fun hashCode(): Int =
        ((checkinTaskId?.hashCode() ?: 0) * 31 + (checkinTask?.hashCode() ?: 0)) * 31 + team.hashCode()

    override fun toString(): String =
        "TiduanExerciseRecordTargetView(checkinTaskId=$checkinTaskId, checkinTask=$checkinTask, team=$team)"
}
