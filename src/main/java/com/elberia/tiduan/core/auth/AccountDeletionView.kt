/*
 * Serializable account-deletion state; timestamps and status stay as plain, unparsed strings.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionView(
  val remainingDays: Int,
  val requestedAt: String,
  val scheduledAt: String,
  val status: String,
)
