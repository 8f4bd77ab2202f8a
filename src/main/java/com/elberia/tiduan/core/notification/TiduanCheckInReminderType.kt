package com.elberia.tiduan.core.notification

/**
 * wireName is the form stored in snapshots and preference keys.
 */
enum class TiduanCheckInReminderType(
    val wireName: String,
) {
    Start("start"),
    End("end"),
}
