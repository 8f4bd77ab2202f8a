/*
 * Selects whether the team plan form creates a new plan or edits one.
 */
package com.elberia.tiduan.feature.teams

enum class TeamPlanFormMode {
    create,
    edit
}
