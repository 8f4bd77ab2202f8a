/*
 * Assembles the profile screen state from the separate feature states; the session is filled only
 * when auth is Authenticated, otherwise it is null.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.AuthSessionState

internal fun buildBaseUiState(
    authState: AuthSessionState,
    operation: ProfileOperationState,
    cache: ProfileCacheState,
    membership: ProfileMembershipState,
    stats: ProfileStatsState,
): ProfileUiState = ProfileUiState(
    cache = cache,
    membership = membership,
    session = (authState as? AuthSessionState.Authenticated)?.session,
    operations = operation,
    stats = stats,
)
