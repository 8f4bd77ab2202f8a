/*
 * Groups default Chinese display labels and format templates into one immutable value, and callers
 * can override any field by name through constructor arguments.
 */
package com.elberia.tiduan.feature.teams

/**
 * Format fields use positional Formatter specifiers: periodDeadlineFormat takes two strings, and
 * generatedTaskCountFormat needs an integer argument.
 */
data class TeamPlanHistoryRowStrings(
    val activeStatus: String = "进行中",
    val endedStatus: String = "已结束",
    val inactiveStatus: String = "已停用",
    val everyDayPeriod: String = "每天",
    val weeklyPeriod: String = "每周（含周末）",
    val weekdayPeriod: String = "每周（不含周末）",
    val weekendPeriod: String = "每周末",
    val mondayLabel: String = "周一",
    val tuesdayLabel: String = "周二",
    val wednesdayLabel: String = "周三",
    val thursdayLabel: String = "周四",
    val fridayLabel: String = "周五",
    val saturdayLabel: String = "周六",
    val sundayLabel: String = "周日",
    val periodDeadlineFormat: String = "%1\$s · 截止 %2\$s",
    val creatorFormat: String = "由%1\$s创建",
    val generatedTaskCountFormat: String = "已创建 %1\$d 个任务",
)
