/*
 * Single-value platform enum; android is serialized by its name and is both inputs' default.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
enum class WeChatAuthPlatform { android }
