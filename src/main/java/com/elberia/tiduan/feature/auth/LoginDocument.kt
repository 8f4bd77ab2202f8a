/*
 * Pairs each legal document linked from login with its display title and web address.
 */
package com.elberia.tiduan.feature.auth

internal enum class LoginDocument(
    val title: String,
    val url: String,
) {
    Privacy(
        title = "隐私政策",
        url = "https://app.example/docs/privacy",
    ),
    Terms(
        title = "用户协议",
        url = "https://app.example/docs/terms",
    ),
}
