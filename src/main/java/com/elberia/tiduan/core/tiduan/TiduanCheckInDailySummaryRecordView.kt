package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/** 打卡日汇总中的记录视图。 */
@Serializable
data class TiduanCheckInDailySummaryRecordView(
    val checkinTasks: List<TiduanCheckInDailySummaryTaskView>,
    val coverFileId: String?,
    val coverMetadata: FileMetadata,
    val coverUrl: String?,
    val id: String,
    val project: TiduanCheckInProjectSummaryView,
    val projectVariant: TiduanCheckInProjectVariantSummaryView,
    val recordedAt: String,
)
