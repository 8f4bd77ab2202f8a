/*
 * Serializable wrapper that carries one AuthSessionView under a single field named session.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class WeChatAuthResponse(val session: AuthSessionView)
