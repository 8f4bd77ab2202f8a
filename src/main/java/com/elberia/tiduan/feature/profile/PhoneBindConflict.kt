/*
 * Pairs a PhoneNumberView with the resolution token string tied to that conflict.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.PhoneNumberView

internal data class PhoneBindConflict(
    val phone: PhoneNumberView,
    val resolutionToken: String
)
