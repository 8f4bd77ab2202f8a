/*
 * A reusable click callback that sends a tab with no taskId to the free handler and any other tab
 * to the task handler.
 */
package com.elberia.tiduan.feature.teams

/**
 * 标签点击回调。
 *
 * taskId == null 时触发 onSelectFree，否则以 taskId 触发 onSelectTask。
 */
internal class TeamCheckInTabClick(
    private val tab: TeamCheckInTaskBarTab,
    private val onSelectFree: () -> Unit,
    private val onSelectTask: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val taskId = tab.taskId
        if (taskId == null) {
            onSelectFree()
        } else {
            onSelectTask(taskId)
        }
    }
}
