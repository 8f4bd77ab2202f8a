/*
 * Reports whether an auth session state is the Unauthenticated case.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.AuthSessionState

private suspend fun isUnauthenticated(state: AuthSessionState): Boolean {
    return state is AuthSessionState.Unauthenticated
}
