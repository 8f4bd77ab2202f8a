/*
 * Holds candidate check-in targets, the ids preselected among them, and a map from string id to
 * team view.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordTargetView

data class ProfileRecordEditCheckinCandidateTargetsResult(
    val defaultSelectedTargetIds: Set<String>,
    val targetTeamsById: Map<String, TeamView>,
    val targets: List<TiduanExerciseRecordTargetView>,
)
