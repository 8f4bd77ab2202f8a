package com.elberia.tiduan.feature.teams

// Maps a list index to the content type of the item at that index.
class TeamPlanListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be a valid position in items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
