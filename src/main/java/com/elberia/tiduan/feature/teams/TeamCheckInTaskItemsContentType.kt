/*
 * Maps a list index to a content type by passing the participant at that index to contentType.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskParticipantView

class TeamCheckInTaskItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<TiduanCheckInTaskParticipantView>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
