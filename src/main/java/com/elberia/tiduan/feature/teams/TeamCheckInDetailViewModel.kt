package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val localDatePattern = Regex("""\d{4}-\d{2}-\d{2}""")

private val shanghaiTimeZone: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")

internal fun teamCheckInDetailFreeContextKey(
    teamId: String,
    date: String,
): String = "$teamId|$date|free"

internal fun teamCheckInDetailTaskContextKey(
    teamId: String,
    date: String,
    taskId: String,
): String = "$teamId|$date|task|$taskId"

internal fun TeamCheckInDetailUiState.freeTabForDate(date: String): TeamCheckInFreeTabUiState {
    val currentTeamId = teamId ?: return TeamCheckInFreeTabUiState()
    val contextKey = teamCheckInDetailFreeContextKey(currentTeamId, date)
    return when {
        freeTab.contextKey == contextKey -> freeTab
        else -> freeTabCache[contextKey] ?: TeamCheckInFreeTabUiState(contextKey = contextKey)
    }
}

internal fun TeamCheckInDetailUiState.taskTabForDate(
    date: String,
    taskId: String,
): TeamCheckInTaskTabUiState {
    // Without a team there is no context key, but the requested task stays selected.
    val currentTeamId = teamId ?: return TeamCheckInTaskTabUiState(selectedTaskId = taskId)
    val contextKey = teamCheckInDetailTaskContextKey(currentTeamId, date, taskId)
    return when {
        // An uncached task context starts loading, unlike a fresh free tab.
        taskTab.contextKey == contextKey -> taskTab
        else -> taskTabCache[contextKey]
            ?: TeamCheckInTaskTabUiState(
                contextKey = contextKey,
                isLoading = true,
                selectedTaskId = taskId,
            )
    }
}

internal fun teamCheckInRecordDetailPriorityFileIds(
    record: TiduanExerciseRecordView,
    selectedImageIndex: Int,
): List<String> = when {
    // Without images, every file is priority. Otherwise the order is cover, the selected image and
    // its neighbours, then avatar and video.
    record.imageFileIds.isEmpty() -> teamCheckInRecordDetailFileIds(record)
    else -> teamCheckInRecordUniqueFileIds(
        listOfNotNull(record.coverFileId) +
            teamCheckInRecordPriorityImageFileIds(record.imageFileIds, selectedImageIndex) +
            listOfNotNull(record.user.avatarFileId, record.videoFileId),
    )
}

internal fun teamCheckInRecordDetailRemainingFileIds(
    record: TiduanExerciseRecordView,
    selectedImageIndex: Int,
): List<String> = when {
    // Without images, the priority list already holds every file.
    record.imageFileIds.isEmpty() -> emptyList()
    else -> teamCheckInRecordRemainingImageFileIds(record.imageFileIds, selectedImageIndex)
}

private fun teamCheckInRecordDetailFileIds(record: TiduanExerciseRecordView): List<String> =
    teamCheckInRecordUniqueFileIds(
        buildList {
            record.coverFileId?.let(::add)
            addAll(record.imageFileIds)
            record.user.avatarFileId?.let(::add)
            record.videoFileId?.let(::add)
        },
    )

private fun teamCheckInRecordPriorityImageFileIds(
    imageFileIds: List<String>,
    selectedIndex: Int,
): List<String> {
    if (imageFileIds.isEmpty()) {
        return emptyList()
    }
    // An out-of-range index is clamped. For example, index 7 with three images becomes 2, giving
    // images 2 then 1.
    val safeIndex = selectedIndex.coerceIn(0, imageFileIds.lastIndex)
    // The selected image first, then its previous and next neighbours.
    return teamCheckInRecordUniqueFileIds(
        listOf(safeIndex, safeIndex - 1, safeIndex + 1)
            .filter { index -> index in imageFileIds.indices }
            .map { index -> imageFileIds[index] },
    )
}

private fun teamCheckInRecordRemainingImageFileIds(
    imageFileIds: List<String>,
    selectedIndex: Int,
): List<String> {
    val priority = teamCheckInRecordPriorityImageFileIds(imageFileIds, selectedIndex).toSet()
    return teamCheckInRecordUniqueFileIds(imageFileIds)
        .filterNot { fileId -> fileId in priority }
}

private fun teamCheckInRecordUniqueFileIds(fileIds: List<String>): List<String> =
    fileIds.mapNotNull { fileId -> fileId.trim().takeIf(String::isNotEmpty) }.toCollection(LinkedHashSet()).toList()

fun currentTeamCheckInDetailShanghaiDateString(): String = teamCheckInDetailShanghaiDateString(0)

fun teamCheckInDetailShanghaiDateString(dayOffset: Int): String {
    val calendar = shanghaiCalendar()
    calendar.add(Calendar.DAY_OF_YEAR, dayOffset)
    return localDateFormatter().format(calendar.time)
}

fun teamCheckInDetailDateParts(value: String): TeamCheckInDetailDateParts? {
    val parsed = parseTeamCheckInDetailDate(value) ?: return null
    val calendar = shanghaiCalendar().apply {
        time = parsed
    }
    return TeamCheckInDetailDateParts(
        year = calendar.get(Calendar.YEAR),
        month = calendar.get(Calendar.MONTH) + 1,
        day = calendar.get(Calendar.DAY_OF_MONTH),
    )
}

fun currentTeamCheckInDetailShanghaiYear(): Int = shanghaiCalendar().get(Calendar.YEAR)

fun parseTeamCheckInDetailDate(value: String): Date? {
    val trimmed = value.trim()
    // The regex requires exactly four, two and two digits, because SimpleDateFormat.parse ignores
    // trailing text and accepts short fields.
    if (!localDatePattern.matches(trimmed)) {
        return null
    }
    return try {
        localDateFormatter().parse(trimmed)
    } catch (_: ParseException) {
        null
    }
}

// Accepts dates up to two days after the current Shanghai time.
fun isValidTeamCheckInDetailDateString(value: String): Boolean {
    val selected = parseTeamCheckInDetailDate(value) ?: return false
    val maxDate = shanghaiCalendar().apply {
        add(Calendar.DAY_OF_YEAR, 2)
    }.time
    // The parsed date is midnight and maxDate keeps the current time of day, so the day two ahead
    // passes at any hour.
    return !selected.after(maxDate)
}

/**
 * A new formatter is built on each call because SimpleDateFormat is not thread-safe.
 */
private fun localDateFormatter(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        // Strict parsing rejects dates like month 13 or day 32 with a ParseException, which makes
        // the result null.
        isLenient = false
        timeZone = shanghaiTimeZone
    }

private fun shanghaiCalendar(): Calendar = Calendar.getInstance(shanghaiTimeZone, Locale.US)
