/*
 * Serializable request pairing a WeChat auth intent with a platform, which defaults to android
 * when omitted.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class RequestWeChatAuthStateInput(
    val intent: WeChatAuthIntent,
    val platform: WeChatAuthPlatform = WeChatAuthPlatform.android
)
