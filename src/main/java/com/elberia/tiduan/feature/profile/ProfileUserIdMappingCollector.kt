/*
 * Maps each auth state to the signed-in user's id; any non-Authenticated state, or a missing
 * session or user, emits null downstream.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.AuthSessionState

import kotlinx.coroutines.flow.FlowCollector

internal class ProfileUserIdMappingCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<AuthSessionState> {
    override suspend fun emit(value: AuthSessionState) {
        val userId = (value as? AuthSessionState.Authenticated)?.session?.user?.id
        collector.emit(userId)
    }
}
