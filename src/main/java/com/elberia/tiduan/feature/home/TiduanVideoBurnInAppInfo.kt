/*
 * Holds the logo asset, title and subtitle for burned-in video branding, and Default gives fixed
 * values.
 */
package com.elberia.tiduan.feature.home

data class TiduanVideoBurnInAppInfo(
    val logoAssetName: String,
    val subtitle: String,
    val title: String
) {
    companion object {
        val Default = TiduanVideoBurnInAppInfo(
            logoAssetName = "TiduanAppLogo",
            subtitle = "天天打卡",
            title = "示例工作室"
        )
    }
}
