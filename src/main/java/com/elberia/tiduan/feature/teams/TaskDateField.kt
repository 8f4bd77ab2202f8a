/*
 * Tells which of the two task date fields is meant, start or end.
 */
package com.elberia.tiduan.feature.teams

internal enum class TaskDateField {
    Start,
    End
}
