/*
 * Builds a sixteen-week activity grid for the home screen from exercise records. from() gets a
 * Monday-aligned range from dateRange() and buckets each parsable record by day, counting records
 * and keeping the latest one per day. It then walks the range week by week to build the day cells
 * and month labels. The lookup methods answer per-day queries against the finished weeks and the
 * latest-record map.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import java.util.Calendar
import java.util.Date

/**
 * Counts, latest records and the streak input cover only days between rangeStartDate and
 * rangeEndDate.
 */
data class TiduanHomeActivitySummary(
    val activeDayCount: Int,
    val latestRecordsByLocalDateString: Map<String, TiduanExerciseRecordView>,
    val recentStreakDayCount: Int,
    val rangeEndDate: Date,
    val rangeStartDate: Date,
    val totalRecordCount: Int,
    val weeks: List<TiduanHomeActivityWeek>
) {
    /**
     * Linear scan over all 112 cells; returns null for any date string outside the range.
     */
    fun day(localDateString: String): TiduanHomeActivityDay? =
        weeks.asSequence()
            .flatMap { it.days.asSequence() }
            .firstOrNull { it.localDateString == localDateString }

    fun isSelectable(localDateString: String): Boolean = day(localDateString)?.isSelectable == true

    fun latestRecord(localDateString: String): TiduanExerciseRecordView? =
        latestRecordsByLocalDateString[localDateString]

    /**
     * No fallback: a null, out-of-range or unselectable preference yields null rather than another
     * day.
     */
    fun selectedLocalDateString(preferred: String?): String? {
        return preferred?.takeIf { isSelectable(it) }
    }

    companion object {
        const val WeekCount = 16

        /**
         * Still produces the full sixteen weeks, with each day at a zero count.
         */
        fun empty(today: Date = Date()): TiduanHomeActivitySummary = from(emptyList(), today)

        fun from(records: List<TiduanExerciseRecordView>, today: Date = Date()): TiduanHomeActivitySummary {
            val calendar = shanghaiCalendar()
            val range = dateRange(today)
            val todayStart = calendar.startOfDay(today)
            val countsByDate = mutableMapOf<String, Int>()
            val latestByDate = mutableMapOf<String, Date>()
            val latestRecords = mutableMapOf<String, TiduanExerciseRecordView>()
            val activeDates = mutableSetOf<Date>()

            for (record in records) {
                // Records whose timestamp fails to parse are dropped silently.
                val recordedAt = parseIsoDate(record.recordedAt) ?: continue
                val dayStart = calendar.startOfDay(recordedAt)
                // Days later than today but inside the current week pass this check, so they still
                // count towards the totals.
                if (dayStart.before(range.start) || dayStart.after(range.end)) continue

                val localDateString = localDateString(dayStart, calendar)
                countsByDate[localDateString] = countsByDate.getOrDefault(localDateString, 0) + 1
                // Only days up to today feed the streak, so later days in the current week are
                // excluded from it.
                if (!dayStart.after(todayStart)) {
                    activeDates += dayStart
                }
                val previous = latestByDate[localDateString]
                // The comparison is strictly after, so on equal timestamps the first record in
                // list order is kept.
                if (previous == null || recordedAt.after(previous)) {
                    latestByDate[localDateString] = recordedAt
                    latestRecords[localDateString] = record
                }
            }

            val normalizedWeeks = (0 until WeekCount).map { weekOffset ->
                val weekStart = calendar.addDays(range.start, weekOffset * 7)
                // Reset for each week, so a week that contains no first of a month keeps a null
                // label.
                var lastMonthLabel: String? = null
                val days = (0..6).map { dayOffset ->
                    val date = calendar.addDays(weekStart, dayOffset)
                    val localDateString = localDateString(date, calendar)
                    val count = countsByDate.getOrDefault(localDateString, 0)
                    // The week is labelled with the month that starts within it
                    if (calendar.getDayOfMonth(date) == 1) {
                        lastMonthLabel = "${calendar.getMonth(date)}月"
                    }
                    TiduanHomeActivityDay(
                        date = date,
                        localDateString = localDateString,
                        recordCount = count,
                        intensity = activityIntensity(count),
                        isToday = calendar.isSameDay(date, todayStart),
                        isWeekend = calendar.isWeekend(date)
                    )
                }
                TiduanHomeActivityWeek(
                    weekStartDate = weekStart,
                    weekStartDateString = localDateString(weekStart, calendar),
                    monthLabel = lastMonthLabel,
                    days = days
                )
            }

            // Every stored count is at least one, so this equals the number of distinct days with
            // records in the range.
            val activeDayCount = countsByDate.values.count { it > 0 }
            val streak = recentStreakDayCount(activeDates, calendar)
            val totalRecordCount = countsByDate.values.sum()

            return TiduanHomeActivitySummary(
                activeDayCount = activeDayCount,
                latestRecordsByLocalDateString = latestRecords,
                recentStreakDayCount = streak,
                rangeEndDate = range.end,
                rangeStartDate = range.start,
                totalRecordCount = totalRecordCount,
                weeks = normalizedWeeks
            )
        }

        fun dateRange(today: Date = Date()): DateRange {
            val calendar = shanghaiCalendar()
            val end = calendar.startOfDay(today)
            calendar.time = end
            // Days since Monday
            val weekdayIndex = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
            val currentWeekStart = calendar.addDays(end, -weekdayIndex)
            // Fifteen weeks back from the current Monday, so the range holds WeekCount weeks, 112
            // days in all.
            val firstWeekStart = calendar.addDays(currentWeekStart, -(WeekCount - 1) * 7)
            val rollingEnd = calendar.addDays(currentWeekStart, 7)
            // Ends one millisecond before the next Monday, so the whole current week lies inside
            // the range, including days after today.
            return DateRange(firstWeekStart, Date(rollingEnd.time - 1))
        }

        fun isoString(date: Date): String {
            return isoFormatterWithMilliseconds().format(date)
        }
    }
}
