/*
 * Callable that marks a task for deletion by writing its id into the shared state; it does not
 * delete anything itself.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.runtime.MutableState
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

internal class TeamTaskDeleteRequest(
    private val task: TiduanCheckInTaskView,
    private val deletionTarget: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deletionTarget.value = task.id
    }
}
