package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

/**
 * Binds one task to onSelectTask so the row receives a no-argument click callback.
 */
internal class TeamTaskSelectRequest(
    private val onSelectTask: (TiduanCheckInTaskView) -> Unit,
    private val task: TiduanCheckInTaskView,
) : () -> Unit {
    override fun invoke() {
        onSelectTask(task)
    }
}
