/*
 * Holds one mobile platform's build thresholds, optional store link and update messages as a
 * kotlinx.serialization record.
 */
package com.elberia.tiduan.core.config

import kotlinx.serialization.Serializable

@Serializable
data class MobilePlatformVersionPolicy(
  val latestBuild: Int,
  val latestVersion: String,
  val minRecommendedBuild: Int,
  val minSupportedBuild: Int,
  val storeUrl: String?,
  val updateRecommendedMessage: String,
  val updateRequiredMessage: String,
)
