/*
 * Lists the subscription platforms, decoded through a custom serializer.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanSubscriptionPlatformSerializer::class)
enum class TiduanSubscriptionPlatform { ios, android, unknown }
