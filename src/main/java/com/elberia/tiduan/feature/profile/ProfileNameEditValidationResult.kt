/*
 * Pairs the trimmed name with an optional validation error message.
 */
package com.elberia.tiduan.feature.profile

internal data class ProfileNameEditValidationResult(
    val trimmedName: String,
    val errorMessage: String?,
)
