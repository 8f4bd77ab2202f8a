/*
 * Wraps a ProfileViewModel as a no-argument callback that runs bindWeChat on each call.
 */
package com.elberia.tiduan.feature.profile

private class BindWeChatFunction(
    private val receiver: ProfileViewModel
) : Function0<Unit> {
    override fun invoke() {
        receiver.bindWeChat()
    }
}
