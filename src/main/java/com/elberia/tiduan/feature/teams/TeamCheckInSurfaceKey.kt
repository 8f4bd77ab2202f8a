/*
 * Keys each team check-in surface with the depth required by TiduanReturnPageSurface. TeamList
 * sits at depth 0, creation and detail at 1, info at 2, most sub-pages at 3, and member role,
 * plan, task and recording editors at 4.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.design.TiduanReturnPageSurface

enum class TeamCheckInSurfaceKey(
  override val depth: Int,
) : TiduanReturnPageSurface {
  TeamList(depth = 0),
  CreateJoin(depth = 1),
  TeamDetail(depth = 1),
  TeamInfo(depth = 2),
  CurrentMemberClassRole(depth = 3),
  CurrentMemberNickname(depth = 3),
  InviteSettings(depth = 3),
  MemberManagement(depth = 3),
  TeamMembership(depth = 3),
  TeamProfileEdit(depth = 3),
  TeamTransfer(depth = 3),
  PlanList(depth = 3),
  TaskList(depth = 3),
  TeamCreate(depth = 3),
  /**
   * Several keys share each depth, so depth alone cannot tell them apart.
   */
  ManagedMemberClassRole(depth = 4),
  PlanEdit(depth = 4),
  TaskDetail(depth = 4),
  TaskEdit(depth = 4),
  PlanProjectEditor(depth = 4),
  TaskRecording(depth = 4),
}
