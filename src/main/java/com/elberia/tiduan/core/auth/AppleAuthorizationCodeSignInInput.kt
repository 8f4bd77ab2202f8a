/*
 * Serializable sign-in input holding an authorization code, plus an ID-token payload that defaults
 * to null when omitted.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class AppleAuthorizationCodeSignInInput(
    val code: String,
    val idToken: SocialIDTokenPayload? = null,
)
