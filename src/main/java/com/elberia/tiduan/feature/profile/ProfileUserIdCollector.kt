/*
 * Hands each emitted user id to the view model's reset check for user-scoped state.
 */
package com.elberia.tiduan.feature.profile

import kotlinx.coroutines.flow.FlowCollector

internal class ProfileUserIdCollector(
    private val model: ProfileViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        model.resetUserScopedStateIfNeeded(value)
    }
}
