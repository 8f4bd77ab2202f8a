/*
 * Wraps a NavHostController as a no-argument callback whose invoke pops the back stack and drops
 * popBackStack's Boolean result.
 */
package com.elberia.tiduan.feature.profile

import androidx.navigation.NavHostController

private class ProfileScreen12Item9PopBackStack(
    private val receiver: NavHostController
) : Function0<Unit> {
    override fun invoke() {
        receiver.popBackStack()
    }
}
