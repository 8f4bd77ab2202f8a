/*
 * Builds home-screen statistics for exercise projects from record views: summary cards for every
 * project that has a scored record, and a detail view for one project, variant and period. Both
 * paths keep only scored records and settle on one variant: the given one, else the variant of the
 * latest record, else the default, else the first. From those records they take a best score over
 * all time and an average over a window measured on an Asia/Shanghai calendar. Timestamps are ISO
 * strings, parsed after their offset is normalized.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanCompareDirection
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectVariantView
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun tiduanHomeStatsProjectCards(
    projects: List<TiduanExerciseProjectView>,
    records: List<TiduanExerciseRecordView>,
    now: Date = Date(),
): List<TiduanHomeStatsProjectCardPresentation> {
    val scoredRecords = records.filter { it.tiduanHasScoreResult() }
    // Projects with no scored record are dropped, and the cards keep the order of the projects
    // list.
    val allowedProjectIds = scoredRecords.map { it.project.id }.toSet()
    return projects.filter { project -> project.id in allowedProjectIds }.map { project ->
        val projectRecords = scoredRecords.filter { it.project.id == project.id }
        val preferredVariant = tiduanPreferredStatsVariant(project, projectRecords)
        val variantRecords = preferredVariant?.let { variant ->
            projectRecords.filter { it.projectVariant.id == variant.id }
        }.orEmpty()
        val weeklyRecords = variantRecords.filter { record ->
            val recordedAt = record.tiduanRecordedAtDate()
            // Records whose timestamp fails to parse still count toward the best score but never
            // toward the seven-day figures.
            recordedAt != null && recordedAt.isWithinLastDays(7, now)
        }
        TiduanHomeStatsProjectCardPresentation(
            bestText = tiduanBestRecord(variantRecords, project.compareDirection)?.tiduanScoreText(),
            project = project,
            selectedVariant = preferredVariant,
            sevenDayAverageText = weeklyRecords.tiduanAverageScoreText(),
            sevenDayRecordCount = weeklyRecords.size,
        )
    }
}

fun tiduanHomeStatsDetailPresentation(
    project: TiduanExerciseProjectView,
    records: List<TiduanExerciseRecordView>,
    selectedVariantId: String?,
    period: TiduanHomeStatsPeriod,
    hasPersonalVip: Boolean,
    now: Date = Date(),
): TiduanHomeStatsDetailPresentation {
    // A null or unknown id falls back to the preferred variant, which is computed over the whole
    // records list, not only this project's records.
    val selectedVariant = project.variants.find { it.id == selectedVariantId }
        ?: tiduanPreferredStatsVariant(project, records)
    val variantRecords = selectedVariant?.let { variant ->
        records.filter { record ->
            record.project.id == project.id &&
                record.projectVariant.id == variant.id &&
                record.tiduanHasScoreResult()
        }
    }.orEmpty()
    val periodRecords = variantRecords.filter { record ->
        val recordedAt = record.tiduanRecordedAtDate()
        recordedAt != null && recordedAt.isInStatsPeriod(period, now)
    }
    return TiduanHomeStatsDetailPresentation(
        bestText = tiduanBestRecord(variantRecords, project.compareDirection)?.tiduanScoreText(),
        isTrendLocked = !hasPersonalVip,
        period = period,
        periodAverageText = periodRecords.tiduanAverageScoreText(),
        periodBestText = tiduanBestRecord(periodRecords, project.compareDirection)?.tiduanScoreText(),
        periodRecords = periodRecords,
        project = project,
        selectedVariant = selectedVariant,
    )
}

/**
 * A record counts as scored if it has a numeric base value, a non-blank display value, or both
 * match scores.
 */
fun TiduanExerciseRecordView.tiduanHasScoreResult(): Boolean =
    resultValueBase?.toDoubleOrNull() != null ||
        !resultValueDisplay.isNullOrBlank() ||
        (matchScoreFor != null && matchScoreAgainst != null)

/**
 * Precedence is match score as "for:against", then the display value, then the base value, then a
 * fixed placeholder.
 */
fun TiduanExerciseRecordView.tiduanScoreText(): String = when {
    matchScoreFor != null && matchScoreAgainst != null -> "$matchScoreFor:$matchScoreAgainst"
    !resultValueDisplay.isNullOrBlank() -> resultValueDisplay
    !resultValueBase.isNullOrBlank() -> resultValueBase
    else -> "未填写成绩"
}

/**
 * Formatters are tried in order and the first successful parse wins; null if none parse.
 */
fun TiduanExerciseRecordView.tiduanRecordedAtDate(): Date? =
    getTiduanIsoFormatters().firstNotNullOfOrNull { formatter ->
        runCatching { formatter.parse(recordedAt.normalizedIsoOffset()) }.getOrNull()
    }

private fun tiduanPreferredStatsVariant(
    project: TiduanExerciseProjectView,
    records: List<TiduanExerciseRecordView>,
): TiduanExerciseProjectVariantView? {
    // Undated records rank as Long.MIN_VALUE, so any dated record beats them; if none are dated,
    // maxByOrNull returns the first record.
    val latestVariantId = records.maxByOrNull { record ->
        record.tiduanRecordedAtDate()?.time ?: Long.MIN_VALUE
    }?.projectVariant?.id
    return latestVariantId
        ?.let { variantId -> project.variants.find { it.id == variantId } }
        ?: project.variants.find { it.isDefault }
        ?: project.variants.firstOrNull()
}

private fun List<TiduanExerciseRecordView>.tiduanAverageScoreText(): String? {
    val scores = mapNotNull { record ->
        record.resultValueBase?.toDoubleOrNull() ?: record.resultValueDisplay?.toDoubleOrNull()
    }
    if (scores.isEmpty()) return null
    // Two decimals, then trailing zeros and the dot are trimmed: 12.5 becomes "12.50" and then
    // "12.5"; 12.0 becomes "12.00", then "12.", then "12".
    return String.format(Locale.SIMPLIFIED_CHINESE, "%.2f", scores.average())
        .trimEnd('0')
        .trimEnd('.')
}

private fun tiduanBestRecord(
    records: List<TiduanExerciseRecordView>,
    compareDirection: TiduanCompareDirection,
): TiduanExerciseRecordView? =
    records
        .filter { it.tiduanHasScoreResult() }
        .reduceOrNull { best, record ->
            val bestScore = best.numericScore()
            val recordScore = record.numericScore()
            when {
                // When the current best has no numeric score, the next record always replaces it.
                bestScore == null -> record
                recordScore == null -> best
                compareDirection == TiduanCompareDirection.lower_better && recordScore < bestScore -> record
                compareDirection == TiduanCompareDirection.higher_better && recordScore > bestScore -> record
                else -> best
            }
        }

private fun TiduanExerciseRecordView.numericScore(): Double? =
    resultValueBase?.toDoubleOrNull()
        ?: resultValueDisplay?.toDoubleOrNull()
        ?: matchScoreFor?.toDouble()

private fun Date.isWithinLastDays(days: Int, now: Date): Boolean {
    val calendar = tiduanShanghaiCalendar()
    val start = now.startOfDay(calendar)
    // With days = 7, the window runs from midnight six days back through 23:59:59.999 today, which
    // is seven calendar days including today.
    val periodStart = start.addDays(calendar, -(days - 1))
    return !before(periodStart) && !after(Date(start.time + DAY_MILLIS - 1L))
}

private fun Date.isInStatsPeriod(period: TiduanHomeStatsPeriod, now: Date): Boolean {
    val calendar = tiduanShanghaiCalendar()
    val currentDay = now.startOfDay(calendar)
    val (start, end) = when (period) {
        TiduanHomeStatsPeriod.Day -> currentDay to Date(currentDay.time + DAY_MILLIS - 1L)
        TiduanHomeStatsPeriod.Week -> {
            calendar.time = currentDay
            // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so Monday gives (2+5)%7 =
            // 0 and Sunday gives (1+5)%7 = 6.
            val daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
            val weekStart = currentDay.addDays(calendar, -daysSinceMonday)
            // The end is the last millisecond before the following Monday.
            weekStart to Date(weekStart.addDays(calendar, 7).time - 1L)
        }
        TiduanHomeStatsPeriod.Month -> {
            calendar.time = currentDay
            // The month runs from day 1 at midnight to one millisecond before the first day of the
            // next month.
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            val monthStart = calendar.time
            calendar.time = monthStart
            calendar.add(Calendar.MONTH, 1)
            monthStart to Date(calendar.time.time - 1L)
        }
    }
    return !before(start) && !after(end)
}

/**
 * Each caller gets a new Calendar, because startOfDay and addDays overwrite its time.
 */
private fun tiduanShanghaiCalendar(): Calendar =
    Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.US)

private fun Date.startOfDay(calendar: Calendar): Date {
    // This overwrites the caller's calendar time, so any earlier value held in that calendar is
    // lost.
    calendar.time = this
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.time
}

private fun Date.addDays(calendar: Calendar, days: Int): Date {
    calendar.time = this
    calendar.add(Calendar.DAY_OF_MONTH, days)
    return calendar.time
}

private fun String.normalizedIsoOffset(): String =
    replace(Regex("Z$"), "+0000").replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")

private fun getTiduanIsoFormatters(): List<SimpleDateFormat> =
    listOf(
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US),
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
    ).onEach { it.timeZone = TimeZone.getTimeZone("UTC") }

/**
 * This assumes a fixed 24-hour day when computing the end of a day.
 */
private const val DAY_MILLIS: Long = 24L * 60L * 60L * 1000L
