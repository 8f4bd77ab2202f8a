/*
 * Loads the free tab of a team's check-in detail by fetching the day's summary and the newest
 * free-scope records concurrently, then packing both into FreeTabLoadedData.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordListSort
import com.elberia.tiduan.core.tiduan.TiduanTeamExerciseRecordScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun TeamCheckInDetailViewModel.freeTabData(teamId: String, date: String): FreeTabLoadedData = coroutineScope {
    val recordsDeferred = async {
        checkInRepository.teamExerciseRecords(
            teamId = teamId,
            date = date,
            scope = TiduanTeamExerciseRecordScope.free,
            page = 1,
            pageSize = 60,
            sort = TiduanExerciseRecordListSort.recorded_desc,
        ).records
    }
    val summaryDeferred = async { checkInRepository.dailySummary(teamId, date) }
    FreeTabLoadedData(summaryDeferred.await(), recordsDeferred.await())
}
