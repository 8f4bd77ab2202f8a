/*
 * Strips response entries that carry an unknown enum value. Records are kept only if
 * hasKnownResponseEnumValues holds, and daily summary members only if their role and status are
 * both known. Each filter returns a copy with only the filtered list replaced.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.team.TeamMemberRole

fun TiduanExerciseRecordView.isHiddenByModeration(): Boolean = moderationStatus == "hidden"

// A record counts as known only if its own enums and every target's check-in task status are known.
val TiduanExerciseRecordView.hasKnownResponseEnumValues: Boolean
  get() {
    if (
      compareDirection == TiduanCompareDirection.unknown ||
      source == TiduanExerciseRecordSource.unknown
    ) {
      return false
    }
    // A target with no check-in task passes, since null is not unknown, and an empty target list
    // yields true.
    return targets.all { target ->
      target.checkinTask?.status != TiduanCheckInTaskStatus.unknown
    }
  }

fun TiduanExerciseRecordListResponse.withoutUnknownResponseEnumValues(): TiduanExerciseRecordListResponse =
  copy(
    records = records.filter { record -> record.hasKnownResponseEnumValues },
  )

fun TiduanCheckInDailySummaryView.withoutUnknownResponseEnumValues(): TiduanCheckInDailySummaryView =
  copy(
    members = members.filterNot { member ->
      member.role == TeamMemberRole.unknown ||
        member.status == TiduanCheckInDailySummaryMemberStatus.unknown
    },
  )
