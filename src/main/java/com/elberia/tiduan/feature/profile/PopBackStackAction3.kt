/*
 * A no-argument callback that pops the back stack and drops popBackStack's Boolean result.
 */
package com.elberia.tiduan.feature.profile

import androidx.navigation.NavHostController

private class PopBackStackAction3(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
