/*
 * Plain value carrying one update prompt's details; its store link may be null.
 */
package com.elberia.tiduan.core.config

data class MobileUpdatePrompt(
  val kind: MobileUpdateKind,
  val message: String,
  val storeUrl: String?,
  val targetBuild: Int,
)
