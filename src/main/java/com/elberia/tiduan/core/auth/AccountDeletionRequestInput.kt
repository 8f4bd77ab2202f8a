/*
 * Serializable input carrying the confirmation string for an account deletion request.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionRequestInput(
  val confirmation: String,
)
