/*
 * Maps the wire strings "user" and "admin" to UserRole, passing UserRole.unknown to the base
 * serializer as the fallback.
 */
package com.elberia.tiduan.core.auth

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object UserRoleSerializer : TiduanUnknownEnumSerializer<UserRole>(
    "UserRole",
    mapOf(
        "user" to UserRole.user,
        "admin" to UserRole.admin,
    ),
    UserRole.unknown,
)
