/*
 * Private immutable holder that bundles one profile statistics load: a personal VIP flag, the
 * project list, the raw records response and the records used for statistics.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordListResponse
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

private data class ProfileStatsLoadResult(
    val hasPersonalVip: Boolean,
    val projects: List<TiduanExerciseProjectView>,
    val recordsResponse: TiduanExerciseRecordListResponse,
    val statisticsRecords: List<TiduanExerciseRecordView>,
)
