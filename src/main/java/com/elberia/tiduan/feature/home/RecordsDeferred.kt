/*
 * Delegates to loadAllPersonalScoreRecords, which pages through every scored personal record.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

internal suspend fun TiduanHomeViewModel.recordsDeferred(): List<TiduanExerciseRecordView> = loadAllPersonalScoreRecords()
