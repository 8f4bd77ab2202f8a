package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

sealed interface TeamTaskFormScreenMode {
    val sessionKey: String

    data class Create(val team: TeamView) : TeamTaskFormScreenMode {
        /**
         * Keyed by team id, so a team with id t1 gives create:t1.
         */
        override val sessionKey: String = "create:${team.id}"
    }

    data class Edit(
        val team: TeamView,
        val task: TiduanCheckInTaskView,
        val canDelete: Boolean,
    ) : TeamTaskFormScreenMode {
        /**
         * Keyed by task id rather than team id, so editing task k9 gives edit:k9.
         */
        override val sessionKey: String = "edit:${task.id}"
    }
}
