/*
 * Builds the display state for a team check-in detail screen: the task tab bar, the date picker
 * labels and the swipe pager math. The tab bar always starts with a free check-in tab whose task
 * id is null, followed by one tab per current task. The date helpers work on yyyy-MM-dd strings
 * and do their calendar arithmetic in the Asia/Shanghai zone, so results do not depend on the
 * device zone. For a swipe, resolveTeamTaskTabSwipeTarget picks a selection intent, and
 * teamTaskBarTaskIdForSelection turns that intent into the task id to select.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Tab key for the free check-in entry. That tab carries a null task id and is selected whenever
 * selectedTaskId is null.
 */
private const val TeamCheckInDetailFreeTabKey = "__free_checkin__"
private const val TeamDetailPagerCommitDistanceRatio = 0.5f
private const val TeamDetailPagerMinimumVelocityDragDistance = 24f
private const val TeamDetailPagerVelocityProjectionSeconds = 0.2f
private const val TeamDetailPagerHalfPageAnimationDurationMillis = 200f
private const val TeamDetailPagerMinimumSettleAnimationDurationMillis = 120
private const val TeamDetailPagerMaximumSettleAnimationDurationMillis = 420

private val teamDetailPresentationTimeZone: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")

/**
 * Task tabs start at index 1 because the free tab is first. If selectedTaskId matches no task, no
 * tab is marked selected.
 */
internal fun teamCheckInDetailTaskBarTabs(
    currentTasks: List<TiduanCurrentCheckInTaskView>,
    selectedTaskId: String?,
): List<TeamCheckInTaskBarTab> = listOf(
    TeamCheckInTaskBarTab(
        TeamCheckInDetailFreeTabKey,
        "自由打卡",
        null,
        selectedTaskId == null,
    ),
) + currentTasks.map { task ->
    TeamCheckInTaskBarTab(
        task.id,
        task.project.name,
        task.id,
        selectedTaskId == task.id,
    )
}

internal fun teamDetailDateSelection(
    dateString: String,
    today: String = currentTeamCheckInDetailShanghaiDateString(),
): TeamDetailDateSelection = TeamDetailDateSelection(
    dateString,
    teamDetailDateDayOffset(dateString, today),
)

/**
 * An unparseable input is returned unchanged. Adding to DAY_OF_YEAR carries over month and year
 * ends.
 */
internal fun teamDetailDateString(
    dateString: String,
    dayOffset: Int,
): String {
    val anchor = parseTeamCheckInDetailDate(dateString) ?: return dateString
    return teamDetailPresentationCalendar().apply {
        time = anchor
        add(Calendar.DAY_OF_YEAR, dayOffset)
    }.time.let(teamDetailPresentationDateFormatter()::format)
}

/**
 * Returns 0 when either string fails to parse, which looks the same as a same-day selection. The
 * result is positive for days after today, and the division truncates toward zero.
 */
internal fun teamDetailDateDayOffset(
    dateString: String,
    today: String = currentTeamCheckInDetailShanghaiDateString(),
): Int {
    val selected = parseTeamCheckInDetailDate(dateString) ?: return 0
    val todayDate = parseTeamCheckInDetailDate(today) ?: return 0
    val selectedCalendar = teamDetailPresentationCalendar().apply { time = selected }
    val todayCalendar = teamDetailPresentationCalendar().apply { time = todayDate }
    return ((selectedCalendar.timeInMillis - todayCalendar.timeInMillis) / 86_400_000L).toInt()
}

internal fun teamDetailDateButtonDisplay(
    selectedDateString: String,
    today: String = currentTeamCheckInDetailShanghaiDateString(),
): TeamDetailDateButtonDisplay {
    // Builds the yesterday, today and tomorrow shortcuts from today. Selection is an exact string
    // match, so the selected date must use the same yyyy-MM-dd form.
    val shortcuts = listOf(
        -1 to "昨",
        0 to "今",
        1 to "明",
    ).map { (dayOffset, label) ->
        val date = teamDetailDateString(today, dayOffset)
        TeamDetailDateShortcutDisplay(
            date,
            label,
            selectedDateString == date,
        )
    }
    // If the selected date matches none of the three shortcuts, the button shows the written-out
    // date instead.
    return if (shortcuts.any(TeamDetailDateShortcutDisplay::isSelected)) {
        TeamDetailDateButtonDisplay.Shortcuts(shortcuts)
    } else {
        TeamDetailDateButtonDisplay.ConcreteDate(
            teamDetailDateDisplayText(selectedDateString, today),
        )
    }
}

internal fun teamDetailDateDisplayText(
    dateString: String,
    today: String = currentTeamCheckInDetailShanghaiDateString(),
): String {
    // An unparseable selection is shown as is. If today cannot be parsed, the current Shanghai
    // year is used. A date in the current year drops the year, so month 3 day 5 shows as 3月5日.
    val selected = teamCheckInDetailDateParts(dateString) ?: return dateString
    val currentYear = teamCheckInDetailDateParts(today)?.year ?: currentTeamCheckInDetailShanghaiYear()
    return if (selected.year == currentYear) {
        "%d月%d日".format(Locale.CHINA, selected.month, selected.day)
    } else {
        "%d年%d月%d日".format(Locale.CHINA, selected.year, selected.month, selected.day)
    }
}

/**
 * With no page to move to, the drag follows at a quarter of the finger distance, so 100 becomes
 * 25.
 */
internal fun teamDetailPagerRubberBandedTranslation(
    translation: Float,
    hasTarget: Boolean,
): Float = if (hasTarget) translation else translation * 0.25f

/**
 * A swipe commits when the drag passes half the page. Otherwise the velocity is projected 0.2 s
 * ahead. Example: with width 400 the threshold is 200, and translation 60 with velocity 800
 * projects to 220, so it commits. A flick under 24 never commits.
 */
internal fun teamDetailPagerShouldCommitSwipe(
    translationWidth: Float,
    velocityWidth: Float,
    pageWidth: Float,
    hasTarget: Boolean,
): Boolean {
    if (!hasTarget || pageWidth <= 0f) return false
    val threshold = pageWidth * TeamDetailPagerCommitDistanceRatio
    val absTranslation = kotlin.math.abs(translationWidth)
    if (absTranslation > threshold) return true
    val projectedOffset = kotlin.math.abs(
        translationWidth + velocityWidth * TeamDetailPagerVelocityProjectionSeconds,
    )
    return projectedOffset > threshold &&
        absTranslation >= TeamDetailPagerMinimumVelocityDragDistance
}

/**
 * The duration is 200 ms per half page, clamped to 120–420. Distance 300 on width 400 gives 300
 * ms, and distance 50 is raised to 120. Zero distance or zero width returns 0.
 */
internal fun teamDetailPagerSettleAnimationDurationMillis(
    currentOffset: Float,
    targetOffset: Float,
    pageWidth: Float,
): Int {
    val distance = kotlin.math.abs(targetOffset - currentOffset)
    if (distance <= 0f || pageWidth <= 0f) return 0
    return (
        distance /
            (pageWidth * TeamDetailPagerCommitDistanceRatio) *
            TeamDetailPagerHalfPageAnimationDurationMillis
        )
        .toInt()
        .coerceIn(
            TeamDetailPagerMinimumSettleAnimationDurationMillis,
            TeamDetailPagerMaximumSettleAnimationDurationMillis,
        )
}

/**
 * A negative last index is treated as 0, and the current index is clamped into range. Moving
 * inside the list returns 0 with the neighbouring index. Going past the start wraps to Last with
 * -1, and going past the end wraps to First with 1.
 */
internal fun resolveTeamTaskTabSwipeTarget(
    currentTabIndex: Int,
    direction: TeamTaskTabSwipeDirection,
    lastTabIndex: Int,
): TeamTaskTabSwipeTarget {
    val lastIndex = lastTabIndex.coerceAtLeast(0)
    val normalizedIndex = currentTabIndex.coerceIn(0, lastIndex)
    return when (direction) {
        TeamTaskTabSwipeDirection.previous -> if (normalizedIndex > 0) {
            TeamTaskTabSwipeTarget(
                0,
                TeamTaskTabSelectionIntent.Index(normalizedIndex - 1),
            )
        } else {
            TeamTaskTabSwipeTarget(
                -1,
                TeamTaskTabSelectionIntent.Last,
            )
        }
        TeamTaskTabSwipeDirection.next -> if (normalizedIndex < lastIndex) {
            TeamTaskTabSwipeTarget(
                0,
                TeamTaskTabSelectionIntent.Index(normalizedIndex + 1),
            )
        } else {
            TeamTaskTabSwipeTarget(
                1,
                TeamTaskTabSelectionIntent.First,
            )
        }
    }
}

/**
 * Returns 0 when no tab is selected or the list is empty.
 */
internal fun teamTaskBarSelectedIndex(tabs: List<TeamCheckInTaskBarTab>): Int =
    tabs.indexOfFirst(TeamCheckInTaskBarTab::isSelected).coerceAtLeast(0)

/**
 * Returns null for an empty list or for the free tab. Index intents are clamped into range.
 */
internal fun teamTaskBarTaskIdForSelection(
    tabs: List<TeamCheckInTaskBarTab>,
    selection: TeamTaskTabSelectionIntent,
): String? {
    if (tabs.isEmpty()) return null
    val index = when (selection) {
        TeamTaskTabSelectionIntent.First -> 0
        TeamTaskTabSelectionIntent.Last -> tabs.lastIndex
        is TeamTaskTabSelectionIntent.Index -> selection.index.coerceIn(0, tabs.lastIndex)
    }
    return tabs[index].taskId
}

/**
 * Non-lenient parsing rejects out-of-range fields such as month 13. Each call creates a new
 * formatter, so no mutable instance is shared.
 */
private fun teamDetailPresentationDateFormatter(): SimpleDateFormat {
    return SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        isLenient = false
        timeZone = teamDetailPresentationTimeZone
    }
}

private fun teamDetailPresentationCalendar(): Calendar =
    Calendar.getInstance(teamDetailPresentationTimeZone, Locale.US)
