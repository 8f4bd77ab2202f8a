/*
 * Serializable wrapper whose only content is one AuthSessionView, sent as a response body.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class SocialAccountUnlinkResponse(
    val session: AuthSessionView,
)
