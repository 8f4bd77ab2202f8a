/*
 * Adapts ProfileViewModel.sendPhoneUnbindCode into a no-argument callback, so no phone number is
 * passed here.
 */
package com.elberia.tiduan.feature.profile

private class SendPhoneUnbindCodeFunction(
    private val receiver: ProfileViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.sendPhoneUnbindCode()
    }
}
