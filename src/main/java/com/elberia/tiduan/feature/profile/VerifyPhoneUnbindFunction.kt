/*
 * Adapts ProfileViewModel.verifyPhoneUnbind into a one-String callback that carries only the
 * verification code.
 */
package com.elberia.tiduan.feature.profile

private class VerifyPhoneUnbindFunction(
    private val receiver: ProfileViewModel
) : Function1<String, Unit> {
    override fun invoke(code: String) {
        receiver.verifyPhoneUnbind(code)
    }
}
