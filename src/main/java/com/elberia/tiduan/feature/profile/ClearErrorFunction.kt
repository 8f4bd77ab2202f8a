/*
 * Adapts ProfileViewModel.clearError into a no-argument callback and forwards each invocation
 * unchanged.
 */
package com.elberia.tiduan.feature.profile

private class ClearErrorFunction(
    private val receiver: ProfileViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.clearError()
    }
}
