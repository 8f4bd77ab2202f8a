/*
 * Default texts for the team list's card offering to create or join a team.
 */
package com.elberia.tiduan.feature.teams

data class TeamListActionCardPresentation(
    val title: String = "创建小队或者班级",
    val subtitle: String = "和你的伙伴一起运动打卡",
    val createButtonText: String = "创建",
    val joinButtonText: String = "加入",
)
