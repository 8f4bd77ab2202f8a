/*
 * Outcome values for phone bind verification, decoded through a custom serializer.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable(with = PhoneBindVerificationStatusSerializer::class)
enum class PhoneBindVerificationStatus {
    bound,
    conflict,
    unknown,
}
