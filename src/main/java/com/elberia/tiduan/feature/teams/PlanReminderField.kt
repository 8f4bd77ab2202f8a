/*
 * Tells which of the two plan reminder fields is meant, start or end.
 */
package com.elberia.tiduan.feature.teams

internal enum class PlanReminderField {
    Start,
    End
}
