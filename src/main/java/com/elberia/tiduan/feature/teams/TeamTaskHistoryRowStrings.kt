/*
 * Holds the labels history rows show; each has a default, so callers can override single fields by
 * named argument.
 */
package com.elberia.tiduan.feature.teams

internal data class TeamTaskHistoryRowStrings(
    val pendingStartStatus: String = "待开始",
    val activeStatus: String = "进行中",
    val endedStatus: String = "已结束",
    val planSource: String = "由计划生成",
    val creatorPrefix: String = "创建人：",
    val currentUserNotParticipating: String = "我不参与",
    val currentUserPending: String = "未完成",
    val currentUserCompleted: String = "已完成",
)
