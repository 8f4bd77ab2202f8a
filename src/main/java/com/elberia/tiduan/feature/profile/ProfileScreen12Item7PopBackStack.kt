/*
 * Wraps a NavHostController as a no-argument callback that pops its back stack once per call and
 * discards the Boolean result.
 */
package com.elberia.tiduan.feature.profile

import androidx.navigation.NavHostController

private class ProfileScreen12Item7PopBackStack(
    private val receiver: NavHostController
) : Function0<Unit> {
    override fun invoke() {
        receiver.popBackStack()
    }
}
