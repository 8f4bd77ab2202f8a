/*
 * Tells the plan form whether it edits an existing plan or creates one for a team; the prefix
 * keeps the two modes' session keys apart.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView

sealed interface TeamPlanFormScreenMode {
    val sessionKey: String

    data class Edit(
        val canDelete: Boolean,
        val plan: TiduanCheckInPlanView,
        val team: TeamView,
    ) : TeamPlanFormScreenMode {
        /**
         * Keyed by plan id, so plan 42 always gives "edit:42".
         */
        override val sessionKey: String = "edit:${plan.id}"
    }

    data class Create(
        val team: TeamView,
    ) : TeamPlanFormScreenMode {
        /**
         * Keyed by team id instead, since no plan exists yet.
         */
        override val sessionKey: String = "create:${team.id}"
    }
}
