/*
 * Holds the login error text and which provider, if any, is signing in. Every flag derives from
 * that single provider field.
 */
package com.elberia.tiduan.feature.auth

data class LoginUiState(
    val errorMessage: String? = null,
    val signingInProvider: LoginProvider? = null,
) {
    val isSigningIn: Boolean
        get() = signingInProvider != null
    val isSigningInWithApple: Boolean
        get() = signingInProvider == LoginProvider.Apple
    val isSigningInWithWeChat: Boolean
        get() = signingInProvider == LoginProvider.WeChat
}
