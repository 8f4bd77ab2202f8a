/*
 * Serializable profile update whose three fields are non-null without defaults, so each is
 * required.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class UpdateUserProfileInput(
    val educationGradeId: String,
    val gender: UserGender,
    val name: String,
)
