/*
 * Adapts ProfileViewModel.confirmPhoneBindTakeover into a no-argument callback, and each invoke
 * makes one call to it.
 */
package com.elberia.tiduan.feature.profile

private class ConfirmPhoneBindTakeoverFunction(
    private val receiver: ProfileViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.confirmPhoneBindTakeover()
    }
}
