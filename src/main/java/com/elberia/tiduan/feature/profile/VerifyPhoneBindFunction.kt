/*
 * Adapts ProfileViewModel.verifyPhoneBind into a two-String callback that passes the phone first
 * and then the code.
 */
package com.elberia.tiduan.feature.profile

private class VerifyPhoneBindFunction(
    private val receiver: ProfileViewModel
) : Function2<String, String, Unit> {
    override fun invoke(phone: String, code: String) {
        receiver.verifyPhoneBind(phone, code)
    }
}
