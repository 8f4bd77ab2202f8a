/*
 * Serializable bind-verification payload holding a code, a state, and a platform that defaults to
 * android.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class VerifyWeChatBindInput(
    val code: String,
    val platform: WeChatAuthPlatform = WeChatAuthPlatform.android,
    val state: String
)
