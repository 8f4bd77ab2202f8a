/*
 * Builds and parses landing-page tokens, which are either the Home constant or a prefix followed
 * by a team id.
 */
package com.elberia.tiduan.feature.teams

object TeamCheckInLandingPageToken {
    const val Home = "home"

    private const val TeamDetailPrefix = "team-detail:"
    private const val LegacyTeamTaskListPrefix = "team-task-list:"

    fun teamDetail(teamId: String): String = "$TeamDetailPrefix${teamId.trim()}"

    /**
     * Accepts both the current prefix and the legacy prefix and trims around each, so "
     * team-task-list: x " gives x, and an empty id gives null.
     */
    fun teamDetailTeamId(token: String?): String? {
        val normalized = token?.trim() ?: return null
        val teamId = when {
            normalized.startsWith(TeamDetailPrefix) -> normalized.removePrefix(TeamDetailPrefix)
            normalized.startsWith(LegacyTeamTaskListPrefix) ->
                normalized.removePrefix(LegacyTeamTaskListPrefix)

            else -> null
        }?.trim()
        return teamId?.takeIf { it.isNotEmpty() }
    }

    /**
     * Rewrites legacy tokens to the team-detail form; every other token becomes Home.
     */
    fun normalize(token: String?): String = teamDetailTeamId(token)?.let(::teamDetail) ?: Home
}
