package com.elberia.tiduan.feature.teams

/**
 * LazyRow items 的 key 回调：以下标和对应标签调用 key。
 */
internal class TeamCheckInTaskBarKey(
    private val key: (Int, TeamCheckInTaskBarTab) -> Any,
    private val items: List<TeamCheckInTaskBarTab>,
) : (Int) -> Any {
    /**
     * An index outside items throws. Returned keys must stay unique within the row.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
