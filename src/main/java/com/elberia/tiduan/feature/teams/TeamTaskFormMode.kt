/*
 * Whether the task form creates a task or edits one.
 */
package com.elberia.tiduan.feature.teams

enum class TeamTaskFormMode {
    create,
    edit,
}
