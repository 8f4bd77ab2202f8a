/*
 * Pops the NavHostController back stack for the project list and drops the Boolean result.
 */
package com.elberia.tiduan.feature.home

import androidx.navigation.NavHostController

internal class ProjectListPopBackStackFunction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
