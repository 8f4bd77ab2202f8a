/*
 * Wraps the navigation controller's back-stack pop as a no-argument function value, dropping its
 * Boolean result.
 */
package com.elberia.tiduan.feature.home

import androidx.navigation.NavHostController

internal class PopBackStackAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
