/*
 * Pops the NavHostController back stack for recording and drops the Boolean result.
 */
package com.elberia.tiduan.feature.home

import androidx.navigation.NavHostController

internal class RecordingPopBackStackFunction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
