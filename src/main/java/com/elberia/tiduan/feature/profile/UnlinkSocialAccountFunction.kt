/*
 * Adapts ProfileViewModel.unlinkSocialAccount into a callback that takes the AuthLinkedAccountView
 * to unlink.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.AuthLinkedAccountView

private class UnlinkSocialAccountFunction(
    private val receiver: ProfileViewModel
) : Function1<AuthLinkedAccountView, Unit> {
    override fun invoke(account: AuthLinkedAccountView) {
        // The whole account view object is passed on, not a field taken from it.
        receiver.unlinkSocialAccount(account)
    }
}
