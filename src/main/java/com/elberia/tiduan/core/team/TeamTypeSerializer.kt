/*
 * Binds TeamType to the wire strings "team" and "class", with TeamType.unknown passed as the third
 * argument.
 */
package com.elberia.tiduan.core.team

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TeamTypeSerializer : TiduanUnknownEnumSerializer<TeamType>(
    "TeamType",
    mapOf("team" to TeamType.team, "class" to TeamType.class_),
    TeamType.unknown,
)
