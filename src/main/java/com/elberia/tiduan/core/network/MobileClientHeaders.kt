/*
 * Holds the header names and constant values that identify this client. It builds them into an
 * ordered name-to-value map from a given app version and build number.
 */
package com.elberia.tiduan.core.network

object MobileClientHeaders {
    const val HeaderClientPlatform: String = "X-Tiduan-Client-Platform"
    const val HeaderAppVersion: String = "X-Tiduan-App-Version"
    const val HeaderAppBuild: String = "X-Tiduan-App-Build"
    const val HeaderApiContractVersion: String = "X-Tiduan-Api-Contract-Version"

    const val ClientPlatform: String = "android"
    const val ApiContractVersion: String = "1"

    /**
     * The version is trimmed, and a blank one becomes "1.0". For example, " 2.1 " gives "2.1" and
     * " " gives "1.0".
     */
    fun build(appVersion: String, appBuild: Long): Map<String, String> = linkedMapOf(
        HeaderClientPlatform to ClientPlatform,
        HeaderAppVersion to appVersion.trim().ifEmpty { "1.0" },
        HeaderAppBuild to appBuild.toString(),
        HeaderApiContractVersion to ApiContractVersion,
    )
}
