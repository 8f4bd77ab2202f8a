/*
 * Models each possible outcome of an Apple sign-in as one sealed set, so a `when` over it must
 * cover all four cases.
 */
package com.elberia.tiduan.core.apple

import com.elberia.tiduan.core.auth.SocialIDTokenUserPayload

sealed interface AppleAuthorizationResult {
    /**
     * Only success carries tokens; the nonce may be null, and the user defaults to null.
     */
    data class Success(
        val authorizationCode: String,
        val idToken: String,
        val nonce: String?,
        val user: SocialIDTokenUserPayload? = null,
    ) : AppleAuthorizationResult

    data object Cancelled : AppleAuthorizationResult

    data object MissingConfiguration : AppleAuthorizationResult

    data class Failed(val message: String) : AppleAuthorizationResult
}
