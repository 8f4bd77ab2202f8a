/*
 * Turns a content-type function that takes a task into one that takes an index, by looking the
 * task up in the captured list.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView

internal class TeamTaskListContentTypeAt(
    private val contentType: (TiduanCheckInTaskView) -> Any?,
    private val items: List<TiduanCheckInTaskView>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
