/*
 * The result of choosing the first check-in page: still loading, the team list, or one team's
 * detail page.
 */
package com.elberia.tiduan.feature.teams

sealed interface TeamCheckInInitialLandingPage {
    /** Token 或团队列表尚未解析完成。 */
    data object Loading : TeamCheckInInitialLandingPage

    /** 回到团队列表；用于无 token、非法 token 或已删除/退出团队。 */
    data object Home : TeamCheckInInitialLandingPage

    /** 进入团队详情页。 */
    data class TeamDetail(
        val teamId: String,
    ) : TeamCheckInInitialLandingPage
}
