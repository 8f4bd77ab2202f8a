package com.elberia.tiduan.feature.teams

/**
 * Names which of the two plan reminder bounds is meant.
 */
private enum class PlanReminderField {
    Start,
    End
}
