/*
 * Holds one task bar tab's key, title, optional task id and selection state.
 */
package com.elberia.tiduan.feature.teams

data class TeamCheckInTaskBarTab(
  val key: String,
  val title: String,
  val taskId: String?,
  val isSelected: Boolean,
)
