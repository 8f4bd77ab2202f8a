package com.elberia.tiduan.feature.teams

/**
 * Two-value choice, start or end, kept private to this file.
 */
private enum class ReminderField {
    Start,
    End
}
