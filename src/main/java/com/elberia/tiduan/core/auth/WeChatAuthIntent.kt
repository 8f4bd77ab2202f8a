/*
 * Two auth intents, serialized by their lowercase constant names, sign_in and bind.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
enum class WeChatAuthIntent { sign_in, bind }
