/*
 * Maps the wire strings "male" and "female" to UserGender, passing UserGender.unknown to the base
 * serializer as the fallback.
 */
package com.elberia.tiduan.core.auth

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object UserGenderSerializer : TiduanUnknownEnumSerializer<UserGender>(
    "UserGender",
    mapOf(
        "male" to UserGender.male,
        "female" to UserGender.female,
    ),
    UserGender.unknown,
)
