/*
 * Closed set of auth session states; only PendingDeletion and Authenticated carry session data.
 */
package com.elberia.tiduan.core.auth

sealed interface AuthSessionState {
    data object Checking : AuthSessionState
    data object Unauthenticated : AuthSessionState
    /**
     * Holds the same view type as Authenticated.
     */
    data class PendingDeletion(val session: AuthSessionView) : AuthSessionState
    data class Authenticated(val session: AuthSessionView) : AuthSessionState
}
