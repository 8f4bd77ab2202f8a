/*
 * Subscription billing period, with unknown catching unrecognised wire values.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanSubscriptionPeriodSerializer::class)
enum class TiduanSubscriptionPeriod { month, quarter, year, lifetime, unknown }
