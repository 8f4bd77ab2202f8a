/*
 * Sign-in verification payload with the same fields as the bind input, platform defaulting to
 * android.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class VerifyWeChatSignInInput(
    val code: String,
    val platform: WeChatAuthPlatform = WeChatAuthPlatform.android,
    val state: String
)
