/*
 * Holds one resolution token string as a kotlinx-serializable value object.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmPhoneBindTakeoverInput(
    val resolutionToken: String,
)
