/*
 * Enumerates five places a system back action can resolve to, including the parent surface.
 */
package com.elberia.tiduan.feature.teams

enum class TeamCheckInSystemBackTarget {
  ParentSurface,
  TeamList,
  TeamDetail,
  TeamInfo,
  MemberManagement,
}
