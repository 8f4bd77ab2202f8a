/*
 * Normalizes and validates check-in form fields, throwing IllegalArgumentException with a
 * user-facing message on bad input. Times are cut to HH:mm by checkInReminderMinuteString before
 * the pattern and range checks, while dates are only shape-checked. Every ordering check compares
 * strings, which matches time and calendar order only for zero-padded, fixed-width values.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInParticipantMode
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanPeriod

const val CheckInFormShanghaiTimezone = "Asia/Shanghai"
const val CheckInFormDefaultStartReminderTime = "10:30"
const val CheckInFormDefaultEndReminderTime = "19:00"
const val CheckInFormReminderMinTime = "07:00"
const val CheckInFormReminderMaxTime = "21:59"

/**
 * Requires a two-digit hour 00–23 and minute 00–59, so single-digit hours such as "7:00" fail.
 */
private val reminderTimePattern = Regex("^([01]\\d|2[0-3]):([0-5]\\d)$")
/**
 * Checks only the digit counts, not whether the month or day values exist.
 */
private val localDatePattern = Regex("^\\d{4}-\\d{2}-\\d{2}$")

/** 备注去首尾空格（保留内部换行）。 */
fun normalizedCheckInRemark(value: String): String = value.trim()

fun normalizedOptionalCheckInTime(value: String): String? {
    // Blank input means no reminder. Text the normalizer cannot read is returned raw and then
    // fails the pattern below.
    val normalized = checkInReminderMinuteString(value) ?: return null
    if (!reminderTimePattern.matches(normalized)) {
        throw IllegalArgumentException("提醒时间格式必须是 HH:mm。")
    }
    // Lexicographic comparison is valid here because both sides are zero-padded HH:mm; for
    // example, "06:59" is rejected and "21:59" is accepted.
    if (normalized < CheckInFormReminderMinTime || normalized > CheckInFormReminderMaxTime) {
        throw IllegalArgumentException("提醒时间必须在 07:00 到 21:59 之间。")
    }
    return normalized
}

/** 将时间规范为 HH:mm（忽略秒与毫秒）；无法识别的格式原样返回，空值返回 null。 */
fun checkInReminderMinuteString(value: String?): String? {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isEmpty()) {
        return null
    }
    // Accepts HH:mm, or HH:mm:ss with an optional fraction. Anything else, such as "7:30" or
    // "1030", is returned unchanged.
    val parts = trimmed.split(":")
    if (parts.size !in 2..3) {
        return trimmed
    }
    val hourPart = parts[0]
    val minutePart = parts[1]
    val hour = hourPart.toIntOrNull()
    val minute = minutePart.toIntOrNull()
    if (hourPart.length != 2 || minutePart.length != 2 || hour == null || minute == null || hour !in 0..23 || minute !in 0..59) {
        return trimmed
    }
    if (parts.size == 3) {
        // Drops any fractional part, so "08:05:09.123" passes with seconds "09" and yields
        // "08:05".
        val sec = parts[2].substringBefore(".")
        val secValue = sec.toIntOrNull()
        if (sec.length != 2 || secValue == null || secValue !in 0..59) {
            return trimmed
        }
    }
    return "$hourPart:$minutePart"
}

fun validateCheckInDateString(value: String): String {
    val normalized = value.trim()
    if (!localDatePattern.matches(normalized)) {
        throw IllegalArgumentException("日期格式必须是 yyyy-MM-dd。")
    }
    return normalized
}

/**
 * 结束日期不得早于开始日期；
 * 同日时仅当双方均填写提醒时间才要求 endReminder ≥ startReminder；单端缺省不比较。
 */
fun validateTaskDateAndReminderOrder(
    startDate: String,
    endDate: String,
    startReminderTime: String?,
    endReminderTime: String?,
) {
    if (endDate < startDate) {
        throw IllegalArgumentException("结束日期不能早于开始日期。")
    }
    if (startDate == endDate && startReminderTime != null && endReminderTime != null && endReminderTime < startReminderTime) {
        throw IllegalArgumentException("结束提醒时间不能早于开始提醒时间。")
    }
}

fun validatePlanEndDate(
    endDate: String,
    today: String,
) {
    if (endDate < today) {
        throw IllegalArgumentException("结束日期不能早于今天。")
    }
}

fun validatePlanReminderOrder(
    period: TiduanCheckInPlanPeriod,
    startReminderTime: String?,
    endReminderTime: String?,
) {
    // Only daily plans compare the two times; other periods, or any null time, skip the check.
    if (period == TiduanCheckInPlanPeriod.daily && startReminderTime != null && endReminderTime != null && endReminderTime < startReminderTime) {
        throw IllegalArgumentException("结束提醒时间不能早于开始提醒时间。")
    }
}

/** 指定/排除成员模式下按 orderedUserIds 的顺序返回已选成员；其他模式返回空列表。 */
fun participantIdsForCheckInSubmit(
    mode: TiduanCheckInParticipantMode,
    selectedUserIds: Set<String>,
    orderedUserIds: List<String>,
): List<String> {
    // The empty check runs before filtering, so a selection holding only ids absent from
    // orderedUserIds passes and returns an empty list.
    if (mode == TiduanCheckInParticipantMode.include || mode == TiduanCheckInParticipantMode.exclude) {
        if (selectedUserIds.isEmpty()) {
            throw IllegalArgumentException("指定成员或排除成员时至少选择一名成员。")
        }
        // Output follows the order of orderedUserIds; for example, selected {b,a} with order
        // [a,b,c] gives [a,b].
        return orderedUserIds.filter { selectedUserIds.contains(it) }
    }
    return emptyList()
}

/** 班级学生、班级女生、班级男生三种模式按班级成员自动确定参与人。 */
val TiduanCheckInParticipantMode.isClassAutomaticParticipantMode: Boolean
    get() = this == TiduanCheckInParticipantMode.class_students ||
        this == TiduanCheckInParticipantMode.class_female_students ||
        this == TiduanCheckInParticipantMode.class_male_students
