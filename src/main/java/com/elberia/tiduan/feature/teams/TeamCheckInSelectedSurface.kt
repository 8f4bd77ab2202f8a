/*
 * Enumerates ten selectable team check-in surfaces, each a plain constant with no attached data.
 */
package com.elberia.tiduan.feature.teams

enum class TeamCheckInSelectedSurface {
  currentMemberClassRole,
  currentMemberNickname,
  detail,
  info,
  inviteSettings,
  managedMemberClassRole,
  memberManagement,
  teamMembership,
  teamProfileEdit,
  teamTransfer,
}
