/*
 * Pairs the form's finishing action with the resulting check-in plan view.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView

data class TeamPlanFormCompletion(
    val action: TeamPlanFormAction,
    val plan: TiduanCheckInPlanView
)
