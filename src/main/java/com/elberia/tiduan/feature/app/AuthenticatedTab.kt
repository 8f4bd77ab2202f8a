/*
 * Lists three tabs, each pairing a string resource for its label with a filled Material icon;
 * entries keep declaration order, so Home is first and Profile last.
 */
package com.elberia.tiduan.feature.app

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

import com.elberia.tiduan.R

internal enum class AuthenticatedTab(
    @param:StringRes val labelRes: Int,
    val icon: ImageVector,
) {
    Home(R.string.authenticated_tab_home, Icons.Filled.Home),
    CheckIn(R.string.authenticated_tab_check_in, Icons.Filled.CheckCircle),
    Profile(R.string.authenticated_tab_profile, Icons.Filled.Person),
}
