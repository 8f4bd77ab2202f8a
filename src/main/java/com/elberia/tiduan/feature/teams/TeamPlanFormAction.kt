/*
 * Names how a team plan form finished: created, updated or deleted.
 */
package com.elberia.tiduan.feature.teams

enum class TeamPlanFormAction {
    created,
    updated,
    deleted
}
