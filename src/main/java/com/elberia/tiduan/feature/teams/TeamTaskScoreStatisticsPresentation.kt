/*
 * Pure helpers that turn a task's score statistics into display text and chart geometry for a team
 * score chart. The best-member lookup, the average-line filter and the range computation read the
 * statistics view. The range then feeds the tick values and the Y positions. Slot width feeds the
 * scrollable width, the X positions and the avatar size, so callers compute the range and the slot
 * width first. Selected-member text and axis labels share one time formatter that converts ms, s
 * and min units to seconds, while win/draw/loss results use a fixed 1 to 3 scale and word labels.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInScoreAverageScope
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreAverageLineView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsMemberView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsResultUnitView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsView
import com.elberia.tiduan.core.tiduan.TiduanCompareDirection
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Delegates with the project's compare direction taken from the same statistics.
 */
internal fun bestTeamTaskScoreStatisticsMemberId(statistics: TiduanCheckInTaskScoreStatisticsView): String? =
    bestTeamTaskScoreStatisticsMemberId(statistics.members, statistics.project.compareDirection)

internal fun bestTeamTaskScoreStatisticsMemberId(
    members: List<TiduanCheckInTaskScoreStatisticsMemberView>,
    compareDirection: TiduanCompareDirection,
): String? {
    var best: TiduanCheckInTaskScoreStatisticsMemberView? = null
    var bestValue: Double? = null
    for (candidate in members) {
        // Members without a score are skipped, so the result is null when no member has one.
        val value = candidate.score?.value ?: continue
        val currentBest = bestValue
        if (currentBest != null) {
            // Only a strictly better score replaces the current best, so the first one wins ties.
            val replaces = if (compareDirection == TiduanCompareDirection.lower_better) {
                value < currentBest
            } else {
                value > currentBest
            }
            if (!replaces) continue
        }
        bestValue = value
        best = candidate
    }
    return best?.participantId
}

internal fun teamTaskScoreStatisticsPeriodText(startDate: String, endDate: String, today: String): String =
    if (startDate == endDate) {
        // A single day that equals today shows the "today" text; otherwise both ends are formatted
        // and joined by a full-width tilde.
        if (startDate == today) "今天" else teamTaskScoreStatisticsDateText(startDate)
    } else {
        "${teamTaskScoreStatisticsDateText(startDate)}～${teamTaskScoreStatisticsDateText(endDate)}"
    }

internal fun teamTaskScoreStatisticsDateText(dateString: String): String {
    // With lenient parsing off, impossible dates such as 2024-02-30 fail to parse and fall back to
    // the raw string. Both formatters share one time zone, so the parsed midnight maps back to the
    // same calendar day.
    val input = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        isLenient = false
    }
    val output = SimpleDateFormat("M月d日", Locale.CHINA).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }
    // Falls back to the raw input when it cannot be parsed.
    return runCatching { output.format(input.parse(dateString)!!) }
        .getOrElse { dateString }
}

/**
 * Example: 3 of 4 gives 0.75; a completed count above the total is clamped to 1.0, and a total of
 * zero or less gives 0.0.
 */
internal fun teamTaskScoreCompletionPercentage(
    completedParticipantCount: Int,
    participantCount: Int,
): Double =
    if (participantCount <= 0) {
        0.0
    } else {
        (completedParticipantCount.toDouble() / participantCount.toDouble()).coerceIn(0.0, 1.0)
    }

internal fun teamTaskScoreAverageDisplayLabel(scope: TiduanCheckInScoreAverageScope): String =
    when (scope) {
        TiduanCheckInScoreAverageScope.all -> "平均成绩"
        TiduanCheckInScoreAverageScope.female -> "女生平均"
        TiduanCheckInScoreAverageScope.male -> "男生平均"
        TiduanCheckInScoreAverageScope.unknown -> "平均成绩"
    }

internal fun teamTaskScoreAverageDisplayValue(line: TiduanCheckInTaskScoreAverageLineView): String =
    line.displayText ?: "暂无"

internal fun teamTaskScoreAverageLinesForDisplay(
    statistics: TiduanCheckInTaskScoreStatisticsView,
): List<TiduanCheckInTaskScoreAverageLineView> {
    // Win/draw/loss projects show no average lines, and lines with the unknown scope are dropped
    // for every project.
    if (statistics.project.resultUnit?.isWinDrawLoss == true) return emptyList()
    return statistics.averageLines.filter { it.scope != TiduanCheckInScoreAverageScope.unknown }
}

internal fun teamTaskScoreRange(statistics: TiduanCheckInTaskScoreStatisticsView): TeamTaskScoreRange {
    // Win/draw/loss results are plotted as 1 (loss) to 3 (win).
    if (statistics.project.resultUnit?.isWinDrawLoss == true) {
        return TeamTaskScoreRange(1.0, 3.0)
    }

    // The range covers both member scores and the visible average values, so all of them fit on
    // the plot.
    val values = buildList {
        statistics.members.forEach { member -> member.score?.value?.let(::add) }
        teamTaskScoreAverageLinesForDisplay(statistics).forEach { line -> line.value?.let(::add) }
    }
    val minimum = values.minOrNull() ?: return TeamTaskScoreRange(0.0, 1.0)
    val maximum = values.maxOrNull() ?: return TeamTaskScoreRange(0.0, 1.0)
    // Example: if every value is 50, the padding is max(5, 1) = 5, giving 45 to 55; if every value
    // is 0, the range is -1 to 1.
    if (minimum == maximum) {
        val padding = (abs(minimum) * 0.1).coerceAtLeast(1.0)
        return TeamTaskScoreRange(minimum - padding, maximum + padding)
    }
    // Example: for values 10 and 20, the padding is max(1.2, 0.5) = 1.2, giving 8.8 to 21.2.
    val padding = ((maximum - minimum) * 0.12).coerceAtLeast(0.5)
    return TeamTaskScoreRange(minimum - padding, maximum + padding)
}

internal fun teamTaskScoreTicks(range: TeamTaskScoreRange, isWinDrawLoss: Boolean): List<Double> =
    if (isWinDrawLoss) {
        // Ticks run from top to bottom, matching Y positions that grow downward.
        listOf(3.0, 2.0, 1.0)
    } else {
        val middle = (range.lower + range.upper) / 2.0
        listOf(range.upper, middle, range.lower)
    }

internal fun teamTaskScoreChartYPosition(
    scoreValue: Double?,
    range: TeamTaskScoreRange,
    plotTopInset: Float,
    plotHeight: Float,
): Float {
    // Members without a score are drawn at the vertical middle of the plot.
    if (scoreValue == null) return plotTopInset + plotHeight / 2f
    // The floor on the span avoids dividing by zero. Example: for range 0 to 10, inset 0 and
    // height 100, a value of 7.5 maps to 25.
    val span = (range.upper - range.lower).coerceAtLeast(0.0001)
    return plotTopInset + (((range.upper - scoreValue) / span).toFloat() * plotHeight)
}

internal fun teamTaskScoreMemberSlotWidth(
    visiblePlotWidth: Float,
    memberCount: Int,
    minWidth: Float,
    maxWidth: Float,
): Float =
    min(max(visiblePlotWidth / memberCount.coerceAtLeast(1).toFloat(), minWidth), maxWidth)

/**
 * The plot becomes wider than the visible area only when the slots need more room; for example, 10
 * slots of 40 give 400 against 300.
 */
internal fun teamTaskScoreScrollablePlotWidth(
    visiblePlotWidth: Float,
    memberSlotWidth: Float,
    memberCount: Int,
): Float = max(visiblePlotWidth, memberSlotWidth * memberCount.coerceAtLeast(1))

internal fun teamTaskScoreMemberXPosition(
    index: Int,
    memberCount: Int,
    contentPlotWidth: Float,
    memberSlotWidth: Float,
): Float {
    val safeMemberCount = memberCount.coerceAtLeast(1)
    // Centers the members when their slots take up less than the content width. Example: width 300
    // with 2 slots of 80 gives padding 70, so index 0 sits at 110.
    val leadingPadding = max(0f, (contentPlotWidth - safeMemberCount * memberSlotWidth) / 2f)
    return leadingPadding + memberSlotWidth * (index + 0.5f)
}

internal fun teamTaskScoreXAxisAvatarSize(memberSlotWidth: Float): Float {
    val available = (memberSlotWidth - 4f).coerceAtLeast(1f)
    // The avatar gets the slot width minus 4, capped at 24 and never below 1. Example: slot 20
    // gives 16, and slot 10 gives 6.
    return 24f.coerceAtMost(available.coerceAtLeast(10f).coerceAtMost(available))
}

internal fun teamTaskScoreSelectedText(
    member: TiduanCheckInTaskScoreStatisticsMemberView,
    resultUnit: TiduanCheckInTaskScoreStatisticsResultUnitView?,
): String {
    // A member without a score shows the "not submitted" text.
    val score = member.score ?: return "未提交"
    if (resultUnit?.isWinDrawLoss == true) return score.displayText
    val unitCode = resultUnit?.code
    // Time units try minute-and-second formatting first; a null result falls through to the
    // display text plus the unit name.
    if (unitCode != null && unitCode.isTeamTaskTimeResultUnit()) {
        teamTaskFormattedTimeScoreText(score.value, unitCode)?.let { return it }
    }
    return resultUnit?.name
        ?.takeIf { it.isNotBlank() }
        ?.let { "${score.displayText} $it" }
        ?: score.displayText
}

internal fun teamTaskScoreAxisLabel(
    value: Double,
    resultUnit: TiduanCheckInTaskScoreStatisticsResultUnitView?,
): String {
    if (resultUnit?.isWinDrawLoss == true) {
        // toInt truncates the value, so only whole values 1 to 3 get word labels.
        return when (value.toInt()) {
            3 -> "胜"
            2 -> "平"
            1 -> "负"
            else -> value.toString()
        }
    }
    val unitCode = resultUnit?.code
    if (unitCode != null && unitCode.isTeamTaskTimeResultUnit()) {
        teamTaskFormattedTimeScoreText(value, unitCode)?.let { return it }
    }
    // Precision is capped at one decimal place; for example, 12.34 with two decimal places shows
    // "12.3".
    val decimalPlaces = (resultUnit?.decimalPlaces ?: 0).coerceIn(0, 1)
    val pattern = if (decimalPlaces == 0) "0" else "0.0"
    return DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).format(value)
}

private fun String.isTeamTaskTimeResultUnit(): Boolean =
    trim().lowercase(Locale.ROOT) in setOf("ms", "s", "sec", "second", "seconds", "min")

// Formats a time score as "m:ss.s" from one minute up, otherwise as seconds.
private fun teamTaskFormattedTimeScoreText(value: Double, unitCode: String): String? {
    // NaN or infinite values return null, so callers fall back to their plain text.
    if (!value.isFinite()) return null
    val normalized = when (unitCode.trim().lowercase(Locale.ROOT)) {
        "ms" -> value / 1000.0
        "min" -> value * 60.0
        else -> value
    }.coerceAtLeast(0.0)
    // Rounding to tenths before splitting turns 59.96 s into "1:00.0" rather than a seconds value
    // of 60.0. Example: 75300 ms becomes 75.3 s, which is 753 tenths, giving "1:15.3".
    val tenths = Math.round(normalized * 10.0)
    val minutes = (tenths / 600).toInt()
    val seconds = (tenths % 600) / 10.0
    val secondsText = DecimalFormat("00.0", DecimalFormatSymbols(Locale.US)).format(seconds)
    return if (minutes > 0) {
        "$minutes:$secondsText"
    } else {
        DecimalFormat("0.0", DecimalFormatSymbols(Locale.US)).format(seconds) + "秒"
    }
}
