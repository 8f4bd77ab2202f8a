/*
 * Chooses the first team check-in page from a session token, a stored token and the team list
 * state. The session token decides first, and the stored token is used only when there is no
 * session token. Any page that depends on the team list returns Loading until that list has
 * loaded.
 */
package com.elberia.tiduan.feature.teams

fun resolveInitialTeamCheckInLandingPage(
    sessionLandingPageToken: String?,
    storedLandingPageToken: String?,
    isTeamListLoading: Boolean,
    isTeamListLoaded: Boolean,
    isStoredLandingPageLoaded: Boolean,
    hasTeamListError: Boolean,
    teamIds: List<String>,
): TeamCheckInInitialLandingPage {
    // Blank ids are dropped and the rest are trimmed, so " t1 " matches a token for t1.
    val availableTeamIds = teamIds
        .mapNotNull { teamId -> teamId.trim().takeIf { it.isNotEmpty() } }

    // 会话 token 优先于保存的 token。
    val sessionTeamId = TeamCheckInLandingPageToken.teamDetailTeamId(sessionLandingPageToken)
    if (sessionTeamId != null) {
        if (isTeamListLoading || !isTeamListLoaded) return TeamCheckInInitialLandingPage.Loading
        return if (hasTeamListError || sessionTeamId !in availableTeamIds) {
            TeamCheckInInitialLandingPage.Home
        } else {
            TeamCheckInInitialLandingPage.TeamDetail(sessionTeamId)
        }
    }
    // Any non-null session token that names no team normalizes to Home, so it also causes the
    // stored token to be skipped.
    if (sessionLandingPageToken != null &&
        TeamCheckInLandingPageToken.normalize(sessionLandingPageToken) == TeamCheckInLandingPageToken.Home
    ) {
        return if (isTeamListLoading || !isTeamListLoaded) {
            TeamCheckInInitialLandingPage.Loading
        } else {
            TeamCheckInInitialLandingPage.Home
        }
    }

    if (isTeamListLoading || !isTeamListLoaded || !isStoredLandingPageLoaded) {
        return TeamCheckInInitialLandingPage.Loading
    }
    val storedTeamId = TeamCheckInLandingPageToken.teamDetailTeamId(storedLandingPageToken)
    return when {
        // For example, a stored team a with teams [a, b] gives Home, because the stored page is
        // restored only when it names the user's sole team.
        storedTeamId == null || availableTeamIds.size != 1 || storedTeamId != availableTeamIds.single() ->
            TeamCheckInInitialLandingPage.Home

        else -> TeamCheckInInitialLandingPage.TeamDetail(storedTeamId)
    }
}
