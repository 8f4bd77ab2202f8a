/*
 * Fetches the team list for the concurrent home data load.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.team.TeamView

internal suspend fun TiduanHomeViewModel.teamsDeferred(): List<TeamView> = teamRepository.listTeams()
