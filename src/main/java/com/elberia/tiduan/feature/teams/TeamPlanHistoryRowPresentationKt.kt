/*
 * Builds the display texts for one check-in plan history row from a plan and a
 * TeamPlanHistoryRowStrings set. planHistoryRowPresentation takes its status from
 * planHistoryStatusText, which compares endDate with a today string, and its schedule from
 * periodHistoryLabel, which maps weekdays through weekdayLabel. currentShanghaiPlanRowDateString
 * supplies today as yyyy-MM-dd, and the text comparison orders dates correctly only when endDate
 * has that same form.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanPeriod
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal fun TiduanCheckInPlanView.planHistoryRowPresentation(
    today: String,
    showsGeneratedTaskCount: Boolean,
    strings: TeamPlanHistoryRowStrings = TeamPlanHistoryRowStrings(),
): TeamPlanHistoryRowPresentation {
    val creatorText = String.format(
        Locale.getDefault(),
        strings.creatorFormat,
        creator.name,
    )
    val generatedTaskCountText = if (showsGeneratedTaskCount) {
        String.format(
            Locale.getDefault(),
            strings.generatedTaskCountFormat,
            generatedTaskCount,
        )
    } else {
        null
    }
    // remarkText is the trimmed plan name, or null when blank; a null count text drops out before
    // joining, so no stray separator appears.
    return TeamPlanHistoryRowPresentation(
        projectTitle = "${project.name} · ${projectVariant.name}",
        statusText = planHistoryStatusText(
            today = today,
            strings = strings,
        ),
        remarkText = name.trim().takeIf { it.isNotEmpty() },
        periodDeadlineText = String.format(
            Locale.getDefault(),
            strings.periodDeadlineFormat,
            periodHistoryLabel(strings),
            endDate,
        ),
        creatorText = listOfNotNull(creatorText, generatedTaskCountText).joinToString(" · "),
    )
}

internal fun currentShanghaiPlanRowDateString(): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    return formatter.format(Date())
}

private fun TiduanCheckInPlanView.planHistoryStatusText(
    today: String,
    strings: TeamPlanHistoryRowStrings,
): String {
    // A past end date reads as ended whatever the status; an end date equal to today still counts
    // as current.
    if (endDate < today) {
        return strings.endedStatus
    }
    // Statuses without their own string show the raw enum name.
    return when (status) {
        TiduanCheckInPlanStatus.active -> strings.activeStatus
        TiduanCheckInPlanStatus.inactive -> strings.inactiveStatus
        else -> status.name
    }
}

private fun TiduanCheckInPlanView.periodHistoryLabel(strings: TeamPlanHistoryRowStrings): String =
    when (period) {
        TiduanCheckInPlanPeriod.daily -> {
            val weekdays = activeWeekdays.distinct().sorted()
            // Duplicates are removed and the days sorted first, so [7,1,1,2,3,4,5,6] still reads
            // as every day.
            if (weekdays == listOf(1, 2, 3, 4, 5, 6, 7)) {
                strings.everyDayPeriod
            } else {
                // An empty weekday list joins to an empty string, so the period name is shown
                // instead.
                weekdays
                    .joinToString("、") { weekday -> strings.weekdayLabel(weekday) }
                    .ifBlank { period.name }
            }
        }
        TiduanCheckInPlanPeriod.weekly -> strings.weeklyPeriod
        TiduanCheckInPlanPeriod.weekday -> strings.weekdayPeriod
        TiduanCheckInPlanPeriod.weekend -> strings.weekendPeriod
        TiduanCheckInPlanPeriod.unknown -> period.name
    }

/**
 * Days 1 to 7 map Monday to Sunday; any other number is shown as its digits.
 */
private fun TeamPlanHistoryRowStrings.weekdayLabel(weekday: Int): String =
    when (weekday) {
        1 -> mondayLabel
        2 -> tuesdayLabel
        3 -> wednesdayLabel
        4 -> thursdayLabel
        5 -> fridayLabel
        6 -> saturdayLabel
        7 -> sundayLabel
        else -> weekday.toString()
    }
