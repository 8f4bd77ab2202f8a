/*
 * Turns a key function that takes a task into one that takes an index, by reading the task from
 * the captured list.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

internal class TeamTaskListKeyAt(
    private val key: (TiduanCheckInTaskView) -> Any,
    private val items: List<TiduanCheckInTaskView>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
