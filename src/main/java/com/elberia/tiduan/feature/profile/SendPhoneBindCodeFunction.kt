/*
 * Adapts ProfileViewModel.sendPhoneBindCode into a one-argument callback and forwards the phone
 * string untouched.
 */
package com.elberia.tiduan.feature.profile

private class SendPhoneBindCodeFunction(
    private val receiver: ProfileViewModel
) : Function1<String, Unit> {
    override fun invoke(phone: String) {
        receiver.sendPhoneBindCode(phone)
    }
}
