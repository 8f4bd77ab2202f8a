/*
 * Maps a list index to an item key by applying key to the participant at that index.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskParticipantView

class TeamCheckInTaskItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<TiduanCheckInTaskParticipantView>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
