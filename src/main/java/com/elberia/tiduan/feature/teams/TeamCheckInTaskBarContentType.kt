package com.elberia.tiduan.feature.teams

/**
 * LazyRow items 的 contentType 回调，对每个标签都返回 null。
 */
internal class TeamCheckInTaskBarContentType(
    private val items: List<TeamCheckInTaskBarTab>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reads the item only so a bad index still throws. Every tab shares one type.
        items[index]
        return null
    }
}
