/*
 * Provides pure helpers for the home screen: choosing photo slots, grading daily record counts,
 * counting day streaks, and calendar and ISO date utilities. Each Calendar extension overwrites
 * the receiver's time as scratch, so callers sharing one instance must not rely on its time
 * between calls. Dates parse as absolute instants and are bucketed into days in whatever zone the
 * Calendar carries, Asia/Shanghai for shanghaiCalendar.
 */
package com.elberia.tiduan.feature.home

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Returns the chosen slot if it is empty, otherwise the first empty slot. Returns null when the
 * list is empty or full. With slots [a, null, b] and selectedIndex 5, the index is coerced to 2,
 * which is occupied, so the result is 1.
 */
fun tiduanPhotoInsertSlotIndex(
    photoSlots: List<*>,
    selectedIndex: Int
): Int? {
    if (photoSlots.isEmpty()) {
        return null
    }
    val normalizedIndex = selectedIndex.coerceIn(0, photoSlots.lastIndex)
    if (photoSlots[normalizedIndex] == null) {
        return normalizedIndex
    }
    return photoSlots.indexOfFirst { it == null }.takeIf { it >= 0 }
}

fun tiduanNextEmptyPhotoSlotIndex(
    photoSlots: List<*>,
    selectedIndex: Int
): Int {
    if (photoSlots.isEmpty()) {
        return 0
    }
    val normalizedIndex = selectedIndex.coerceIn(0, photoSlots.lastIndex)
    // A full list keeps the clamped selection, while an empty list yields 0.
    if (photoSlots.all { it != null }) {
        return normalizedIndex
    }
    // Scans forward with wraparound, starting just after the selection. With [null, a, null] and
    // selection 2, offset 1 gives (2+1)%3 = 0.
    for (offset in 1..photoSlots.size) {
        val candidate = (normalizedIndex + offset) % photoSlots.size
        if (photoSlots[candidate] == null) {
            return candidate
        }
    }
    return normalizedIndex
}

/**
 * Bands: 0 or less is None, 1–2 Low, 3–5 Medium, 6–10 High, and 11 or more VeryHigh.
 */
fun activityIntensity(recordCount: Int): TiduanHomeActivityIntensity =
    when (recordCount) {
        in Int.MIN_VALUE..0 -> TiduanHomeActivityIntensity.None
        in 1..2 -> TiduanHomeActivityIntensity.Low
        in 3..5 -> TiduanHomeActivityIntensity.Medium
        in 6..10 -> TiduanHomeActivityIntensity.High
        else -> TiduanHomeActivityIntensity.VeryHigh
    }

internal fun recentStreakDayCount(
    activeDayStarts: Set<Date>,
    calendar: Calendar
): Int {
    // Counts back from the latest active day rather than the real current date. Set lookups use
    // exact Date equality, so entries must be day starts from the same calendar.
    val todayStart = activeDayStarts.maxOrNull() ?: return 0
    var streakDays = 0
    var millions = todayStart
    while (activeDayStarts.contains(millions)) {
        streakDays += 1
        millions = calendar.addDays(millions, -1)
    }
    return streakDays
}

// --- Calendar helpers ---

internal fun shanghaiCalendar(): Calendar =
    Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.US)

/**
 * Mutates the receiver and returns midnight in the calendar's own time zone.
 */
internal fun Calendar.startOfDay(date: Date): Date {
    time = date
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    return time
}

internal fun Calendar.addDays(date: Date, days: Int): Date {
    time = date
    add(Calendar.DAY_OF_MONTH, days)
    return time
}

/**
 * Compares year-month-day strings, so two instants match when they fall on the same day in this
 * calendar's zone.
 */
internal fun Calendar.isSameDay(left: Date, right: Date): Boolean =
    localDateString(left, this) == localDateString(right, this)

internal fun Calendar.isWeekend(date: Date): Boolean {
    time = date
    return get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ||
        get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
}

internal fun Calendar.getDayOfMonth(date: Date): Int {
    time = date
    return get(Calendar.DAY_OF_MONTH)
}

internal fun Calendar.getMonth(date: Date): Int {
    time = date
    return get(Calendar.MONTH) + 1
}

internal fun localDateString(date: Date, calendar: Calendar): String {
    calendar.time = date
    val y = calendar.get(Calendar.YEAR)
    val m = calendar.get(Calendar.MONTH) + 1
    val d = calendar.get(Calendar.DAY_OF_MONTH)
    return "%04d-%02d-%02d".format(Locale.US, y, m, d)
}

/**
 * Tries the millisecond pattern first, then the plain one. Returns null when neither parses.
 */
internal fun parseIsoDate(value: String): Date? =
    listOf(
        isoFormatterWithMilliseconds(),
        isoFormatterWithoutMilliseconds()
    ).firstNotNullOfOrNull { formatter ->
        runCatching { formatter.parse(value.normalizedIsoOffset()) }.getOrNull()
    }

/**
 * Rewrites a trailing Z to +0000 and a colon offset such as +08:00 to +0800, the offset forms that
 * the Z pattern letter accepts.
 */
private fun String.normalizedIsoOffset(): String =
    replace(Regex("Z$"), "+0000")
        .replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")

internal fun isoFormatterWithMilliseconds(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

private fun isoFormatterWithoutMilliseconds(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
