/*
 * Tells which of the two reminder fields is meant, start or end.
 */
package com.elberia.tiduan.feature.teams

internal enum class ReminderField {
    Start,
    End
}
