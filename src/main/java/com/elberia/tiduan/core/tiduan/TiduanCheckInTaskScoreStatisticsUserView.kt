/*
 * Carries one user's identity and profile fields as an immutable serializable value; only the two
 * avatar fields may be null.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.auth.UserGender
import com.elberia.tiduan.core.auth.UserGenderSerializer
import kotlinx.serialization.Serializable

/**
 * The gender field is encoded and decoded by UserGenderSerializer, not by its type's default
 * serializer.
 */
@Serializable
data class TiduanCheckInTaskScoreStatisticsUserView(
    val avatarFileId: String?,
    val avatarUrl: String?,
    val email: String,
    @Serializable(with = UserGenderSerializer::class)
    val gender: UserGender,
    val id: String,
    val name: String,
)
