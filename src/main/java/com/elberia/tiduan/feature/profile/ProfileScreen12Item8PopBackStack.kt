/*
 * Wraps a NavHostController as a no-argument callback whose invoke pops one back stack entry and
 * ignores whether it succeeded.
 */
package com.elberia.tiduan.feature.profile

import androidx.navigation.NavHostController

private class ProfileScreen12Item8PopBackStack(
    private val receiver: NavHostController
) : Function0<Unit> {
    override fun invoke() {
        receiver.popBackStack()
    }
}
