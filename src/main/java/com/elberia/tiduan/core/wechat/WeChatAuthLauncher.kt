/*
 * Suspends while WeChat authorization runs for the given state, then returns its outcome.
 */
package com.elberia.tiduan.core.wechat

import com.elberia.tiduan.core.auth.WeChatAuthStateResponse

interface WeChatAuthLauncher {
    suspend fun authorize(state: WeChatAuthStateResponse): WeChatAuthorizationResult
}
