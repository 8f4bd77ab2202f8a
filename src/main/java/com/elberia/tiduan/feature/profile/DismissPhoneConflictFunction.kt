/*
 * Adapts ProfileViewModel.dismissPhoneConflict into a no-argument callback that forwards every
 * invocation.
 */
package com.elberia.tiduan.feature.profile

private class DismissPhoneConflictFunction(
    private val receiver: ProfileViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.dismissPhoneConflict()
    }
}
