package com.elberia.tiduan.core.tiduan

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal fun String.normalizedTeamId(): String =
    normalizedRequired(this, "Team ID")

internal fun String.normalizedTaskId(): String =
    normalizedRequired(this, "Task ID")

internal fun String.normalizedPlanId(): String =
    normalizedRequired(this, "Plan ID")

internal fun String.normalizedRecordId(): String =
    normalizedRequired(this, "Record ID")

internal fun String.normalizedProjectId(): String =
    normalizedRequired(this, "Project ID")

/**
 * Unlike the required variants, null or blank input becomes null instead of throwing.
 */
internal fun String?.normalizedOptionalProjectId(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() }

internal fun String.normalizedProjectVariantId(): String =
    normalizedRequired(this, "Project variant ID")

internal fun String?.normalizedOptionalProjectVariantId(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() }

private fun normalizedRecordTargetTeamId(teamId: String): String =
    normalizedRequired(teamId, "Target team ID")

private fun normalizedCheckInTaskId(checkInTaskId: String): String =
    normalizedRequired(checkInTaskId, "Check-in task ID")

/**
 * Trims surrounding whitespace and throws IllegalArgumentException when nothing is left.
 */
private fun normalizedRequired(value: String, fieldName: String): String {
    val normalized = value.trim()
    require(normalized.isNotEmpty()) { "$fieldName must not be blank." }
    return normalized
}

internal fun String?.normalizedLocalDate(fieldName: String): String =
    normalizedOptionalLocalDate(fieldName)
        ?: throw IllegalArgumentException("$fieldName must not be blank.")

internal fun String?.normalizedOptionalLocalDate(fieldName: String): String? {
    val normalized = trimToNull() ?: return null
    // The regex requires zero-padded digits, and isValidLocalDate rejects impossible days such as
    // 2023-02-30.
    require(localDatePattern.matches(normalized) && normalized.isValidLocalDate()) {
        "$fieldName must be a valid yyyy-MM-dd date."
    }
    return normalized
}

internal fun String?.normalizedOptionalReminderTime(fieldName: String): String? {
    val normalized = trimToNull() ?: return null
    require(reminderTimePattern.matches(normalized)) {
        "$fieldName must be in HH:mm format."
    }
    // Zero-padded HH:mm strings sort lexically in time order, so "07:00" and "22:00" pass while
    // "22:01" fails.
    require(normalized >= reminderTimeMin && normalized <= reminderTimeMax) {
        "$fieldName must be between $reminderTimeMin and $reminderTimeMax."
    }
    return normalized
}

internal fun String.normalizedTimezone(): String {
    val normalized = normalizedRequired(this, "Timezone")
    require(normalized.isValidTimezone()) { "Timezone must be a valid IANA timezone." }
    return normalized
}

internal fun String?.normalizedOptionalTitle(): String? {
    val normalized = trimToNull() ?: return null
    require(normalized.length <= 80) { "Title must be at most 80 characters." }
    return normalized
}

internal fun String?.normalizedOptionalNote(): String? {
    val normalized = trimToNull() ?: return null
    require(normalized.length <= 200) { "Note must be at most 200 characters." }
    return normalized
}

internal fun String?.normalizedOptionalId(): String? =
    trimToNull()

internal fun String?.normalizedScopedCheckInTaskId(
    scope: TiduanTeamExerciseRecordScope,
): String? {
    return when (scope) {
        TiduanTeamExerciseRecordScope.free -> null
        // Free records drop any supplied task ID; task records need a non-blank one.
        TiduanTeamExerciseRecordScope.task -> this
            ?.let(::normalizedCheckInTaskId)
            ?: throw IllegalArgumentException("Check-in task ID must not be blank.")
        TiduanTeamExerciseRecordScope.unknown ->
            throw IllegalArgumentException("Unknown exercise record scope cannot be submitted.")
    }
}

internal fun List<String>.normalizedParticipantUserIds(
    participantMode: TiduanCheckInParticipantMode,
): List<String> {
    // Blank IDs are dropped and duplicates merged in first-seen order, so the limit counts
    // distinct IDs only.
    val normalized = this
        .mapNotNull { userId ->
            userId.trim().takeIf { it.isNotEmpty() }
        }
        .distinct()

    require(normalized.size <= 200) {
        "Participant user IDs must contain at most 200 entries."
    }

    // Whole-team and class modes discard the submitted IDs, but the size limit still applies to
    // them.
    return when (participantMode) {
        TiduanCheckInParticipantMode.all -> emptyList()
        TiduanCheckInParticipantMode.class_students,
        TiduanCheckInParticipantMode.class_female_students,
        TiduanCheckInParticipantMode.class_male_students -> emptyList()
        TiduanCheckInParticipantMode.include,
        TiduanCheckInParticipantMode.exclude -> {
            require(normalized.isNotEmpty()) {
                "Selected participants are required for include and exclude modes."
            }
            normalized
        }
        TiduanCheckInParticipantMode.unknown ->
            throw IllegalArgumentException("Unknown participant mode cannot be submitted.")
    }
}

internal fun validateDateOrder(startDate: String, endDate: String) {
    // Valid yyyy-MM-dd strings sort lexically in date order; equal dates pass.
    require(endDate >= startDate) { "End date must be on or after start date." }
}

internal fun validateReminderTimeOrder(
    startDate: String,
    endDate: String,
    startReminderTime: String?,
    endReminderTime: String?,
) {
    // Times are compared only for single-day tasks; across several days an earlier end time is
    // allowed.
    if (
        startDate == endDate &&
        startReminderTime != null &&
        endReminderTime != null
    ) {
        require(endReminderTime >= startReminderTime) {
            "End reminder time must be on or after start reminder time when the task starts and ends on the same day."
        }
    }
}

internal fun validatePlanEndDate(endDate: String, timezone: String) {
    // Today is taken in the plan's timezone, not the device's; ending today passes.
    require(endDate >= currentLocalDateString(timezone)) {
        "End date must be today or a future local date."
    }
}

internal fun validatePlanReminderTimeOrder(
    period: TiduanCheckInPlanPeriod,
    startReminderTime: String?,
    endReminderTime: String?,
) {
    when (period) {
        // Only daily plans compare reminder times; weekly, weekday and weekend plans accept any
        // pair.
        TiduanCheckInPlanPeriod.daily -> {
            if (startReminderTime != null && endReminderTime != null) {
                require(endReminderTime >= startReminderTime) {
                    "End reminder time cannot be earlier than start reminder time."
                }
            }
        }
        TiduanCheckInPlanPeriod.weekly,
        TiduanCheckInPlanPeriod.weekday,
        TiduanCheckInPlanPeriod.weekend -> Unit
        TiduanCheckInPlanPeriod.unknown ->
            throw IllegalArgumentException("Unknown check-in plan period cannot be submitted.")
    }
}

internal fun List<Int>.normalizedPlanWeekdays(
    period: TiduanCheckInPlanPeriod,
): List<Int> {
    val normalized = mutableListOf<Int>()
    val seen = mutableSetOf<Int>()
    // The range check runs for every period, and a repeated weekday is an error rather than being
    // merged.
    forEach { weekday ->
        require(weekday in 1..7) { "Active weekdays must be between 1 and 7." }
        require(seen.add(weekday)) { "Daily active weekdays must be unique." }
        normalized += weekday
    }

    return when (period) {
        TiduanCheckInPlanPeriod.daily -> {
            // Daily weekdays are returned sorted, e.g. [5, 1, 3] becomes [1, 3, 5].
            val sorted = normalized.sorted()
            require(sorted.isNotEmpty()) { "Daily plans require at least one active weekday." }
            sorted
        }
        TiduanCheckInPlanPeriod.weekly,
        TiduanCheckInPlanPeriod.weekday,
        TiduanCheckInPlanPeriod.weekend -> {
            // Non-daily plans must send no weekdays and always get an empty list back.
            require(normalized.isEmpty()) {
                "Only daily plans may include active weekdays."
            }
            emptyList()
        }
        TiduanCheckInPlanPeriod.unknown ->
            throw IllegalArgumentException("Unknown check-in plan period cannot be submitted.")
    }
}

internal fun List<String>.normalizedFileIds(
    fieldName: String,
    maxCount: Int,
): List<String> {
    val normalized = this
        .mapNotNull { fileId ->
            fileId.trim().takeIf { it.isNotEmpty() }
        }
        .distinct()

    require(normalized.size <= maxCount) {
        "$fieldName must contain at most $maxCount entries."
    }
    return normalized
}

internal fun List<TiduanExerciseRecordTargetInput>.normalizedTargets(): List<TiduanExerciseRecordTargetInput> {
    // The limit is checked on the raw list, before normalization or duplicate detection.
    require(size <= 20) { "Targets must contain at most 20 entries." }
    val seen = mutableSetOf<String>()
    return map { target ->
        val normalized = TiduanExerciseRecordTargetInput(
            checkinTaskId = target.checkinTaskId.normalizedOptionalId(),
            teamId = normalizedRecordTargetTeamId(target.teamId),
        )
        // Task targets are unique per task, free targets per team.
        val key = normalized.checkinTaskId
            ?.let { "task:$it" }
            ?: "free:${normalized.teamId}"
        require(seen.add(key)) { "Duplicate exercise record target." }
        normalized
    }
}

internal fun validateMatchScores(matchScoreFor: Int?, matchScoreAgainst: Int?) {
    // Both scores must be null together or set together.
    require((matchScoreFor == null) == (matchScoreAgainst == null)) {
        "matchScoreFor and matchScoreAgainst must be provided together."
    }
    listOf(matchScoreFor, matchScoreAgainst).forEach { score ->
        if (score != null) {
            require(score in 0..200) { "Match scores must be between 0 and 200." }
        }
    }
}

internal fun validateImagePayload(imageFileIds: List<String>, coverFileId: String?) {
    // With no images, coverFileId is not checked at all.
    if (imageFileIds.isEmpty()) {
        return
    }
    require(coverFileId != null && imageFileIds.contains(coverFileId)) {
        "Photo record coverFileId must be one of imageFileIds."
    }
}

internal fun Double?.normalizedOptionalResultValue(): Double? =
    this

private fun String?.trimToNull(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() }

private fun String.isValidLocalDate(): Boolean {
    // Non-lenient parsing plus the round-trip check rejects rolled-over dates and trailing text
    // that parse would ignore.
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
    return try {
        val date = format.parse(this) ?: return false
        format.format(date) == this
    } catch (_: ParseException) {
        false
    }
}

private fun String.isValidTimezone(): Boolean =
    this in availableTimeZoneIds

/**
 * SimpleDateFormat instances are not thread-safe, so each call builds its own.
 */
private fun currentLocalDateString(timezone: String): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { this.timeZone = TimeZone.getTimeZone(timezone) }
        .format(Date())

private val localDatePattern = Regex("""^\d{4}-\d{2}-\d{2}$""")
private val reminderTimePattern = Regex("""^([01]\d|2[0-3]):([0-5]\d)$""")

private const val reminderTimeMin = "07:00"
private const val reminderTimeMax = "22:00"
/**
 * Built once when the file loads; zone IDs must match the platform list exactly, including case.
 */
private val availableTimeZoneIds = TimeZone.getAvailableIDs().toSet()
