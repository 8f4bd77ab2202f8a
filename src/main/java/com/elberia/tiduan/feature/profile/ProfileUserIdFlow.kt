/*
 * Turns an auth state flow into a user id flow by collecting the source through a mapping
 * collector.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.AuthSessionState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileUserIdFlow(
    private val source: Flow<AuthSessionState>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(ProfileUserIdMappingCollector(collector))
    }
}
