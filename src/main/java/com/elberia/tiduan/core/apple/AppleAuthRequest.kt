/*
 * Holds the authorize URL together with the state and nonce embedded in its query.
 */
package com.elberia.tiduan.core.apple

data class AppleAuthRequest(
    val authorizationUrl: String,
    val nonce: String,
    val state: String,
)
