/*
 * Models a check-in card action as either a plain check-in or a makeup, each with a fixed title.
 */
package com.elberia.tiduan.feature.teams

internal sealed class TeamTaskCheckInCardAction {
    abstract val title: String
    abstract val isMakeup: Boolean

    data object checkIn : TeamTaskCheckInCardAction() {
        override val title = "去打卡"
        override val isMakeup: Boolean = false
    }

    /**
     * Only the makeup case carries its own label.
     */
    data class makeup(val label: String) : TeamTaskCheckInCardAction() {
        override val title = "补打卡"
        override val isMakeup: Boolean = true
    }
}
