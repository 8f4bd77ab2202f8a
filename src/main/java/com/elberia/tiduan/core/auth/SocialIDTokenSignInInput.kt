/*
 * Serializable sign-in request carrying a provider name and its ID token payload; callbackURL
 * defaults to "/".
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class SocialIDTokenSignInInput(
    val callbackURL: String = "/",
    val idToken: SocialIDTokenPayload,
    val provider: String,
)
