/*
 * Serializable wrapper that carries a single AuthSessionView under the property session.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class SocialSignInResponse(val session: AuthSessionView)
