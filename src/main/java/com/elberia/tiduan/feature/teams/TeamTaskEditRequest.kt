/*
 * Zero-argument callback that binds one task to an edit handler and passes that task when invoked.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

internal class TeamTaskEditRequest(
    private val onEditTask: (TiduanCheckInTaskView) -> Unit,
    private val task: TiduanCheckInTaskView,
) : () -> Unit {
    override fun invoke() {
        onEditTask(task)
    }
}
