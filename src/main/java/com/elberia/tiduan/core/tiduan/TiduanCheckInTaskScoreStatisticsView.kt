/*
 * Serializable data holder that groups the task, team, project, summary, member list, average-line
 * list and an isAvailable flag, with kotlinx.serialization generating its encoder and decoder.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInTaskScoreStatisticsView(
    val averageLines: List<TiduanCheckInTaskScoreAverageLineView>,
    val isAvailable: Boolean,
    val members: List<TiduanCheckInTaskScoreStatisticsMemberView>,
    val project: TiduanCheckInTaskScoreStatisticsProjectView,
    val summary: TiduanCheckInTaskScoreStatisticsSummaryView,
    val task: TiduanCheckInTaskScoreStatisticsTaskView,
    val team: TiduanCheckInTaskScoreStatisticsTeamView,
)
