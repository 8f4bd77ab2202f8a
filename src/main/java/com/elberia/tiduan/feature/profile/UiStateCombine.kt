/*
 * Returns a copy of the profile state with the given cacheVersion set on its cache.
 */
package com.elberia.tiduan.feature.profile

private suspend fun combineUiState(
    profileState: ProfileUiState,
    cacheVersion: Int
): ProfileUiState {
    return profileState.copy(
        cache = profileState.cache.copy(cacheVersion = cacheVersion)
    )
}
