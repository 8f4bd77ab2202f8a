/*
 * Loads the task tab of a team's check-in detail by fetching the task and its first 60 task-scope
 * records for the date, newest first, at the same time.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordListSort
import com.elberia.tiduan.core.tiduan.TiduanTeamExerciseRecordScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun TeamCheckInDetailViewModel.taskTabData(
    teamId: String,
    date: String,
    taskId: String,
): TaskTabLoadedData = coroutineScope {
    val taskDeferred = async { checkInRepository.task(taskId) }
    val recordsDeferred = async {
        checkInRepository.teamExerciseRecords(
            teamId = teamId,
            date = date,
            scope = TiduanTeamExerciseRecordScope.task,
            checkInTaskId = taskId,
            page = 1,
            pageSize = 60,
            sort = TiduanExerciseRecordListSort.recorded_desc,
        ).records
    }
    // Both results are awaited before TaskTabLoadedData is built, and a failure in either cancels
    // the other and propagates out of coroutineScope.
    TaskTabLoadedData(recordsDeferred.await(), taskDeferred.await())
}
