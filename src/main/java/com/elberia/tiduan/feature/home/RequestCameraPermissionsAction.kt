/*
 * Zero-argument callback object that passes its stored multi-permission launcher to
 * requestCameraPermissions each time it is invoked.
 */
package com.elberia.tiduan.feature.home

import androidx.activity.compose.ManagedActivityResultLauncher

private class RequestCameraPermissionsAction(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : () -> Unit {
    override fun invoke() {
        requestCameraPermissions(permissionLauncher)
    }
}
