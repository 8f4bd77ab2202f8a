/*
 * Reformats record timestamp strings into a fixed short pattern in the Asia/Shanghai zone. Each
 * parse pattern is tried in order, and the input is returned unchanged when none of them match.
 */
package com.elberia.tiduan.feature.teams

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal fun formatDetachedTaskRecordTimestamp(value: String): String {
    val parsed = parseDetachedTaskRecordTimestamp(value) ?: return value
    return detachedTaskRecordTimestampFormatter.format(parsed)
}

/**
 * Builds a fresh non-lenient parser for each pattern and returns the first success; a
 * ParseException moves on to the next pattern.
 */
private fun parseDetachedTaskRecordTimestamp(value: String): Date? {
    detachedTaskRecordTimestampPatterns.forEach { pattern ->
        try {
            return SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }.parse(value)
        } catch (ignored: ParseException) {
            // Try the next pattern.
        }
    }
    return null
}

private val detachedTaskRecordTimestampFormatter = SimpleDateFormat(
    "M月d日 HH:mm",
    Locale.SIMPLIFIED_CHINESE,
).apply {
    timeZone = TimeZone.getTimeZone("Asia/Shanghai")
}

/**
 * The milliseconds pattern comes first, so a value without fractional seconds fails it and falls
 * through to the second pattern; X accepts Z or a numeric offset.
 */
private val detachedTaskRecordTimestampPatterns = listOf(
    "yyyy-MM-dd'T'HH:mm:ss.SSSX",
    "yyyy-MM-dd'T'HH:mm:ssX",
)
