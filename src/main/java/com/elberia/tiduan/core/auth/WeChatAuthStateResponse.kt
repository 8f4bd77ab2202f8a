/*
 * Serializable record of four plain strings; expiresAt is kept as unparsed text.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class WeChatAuthStateResponse(val expiresAt: String, val scope: String, val state: String, val wechatAppId: String)
