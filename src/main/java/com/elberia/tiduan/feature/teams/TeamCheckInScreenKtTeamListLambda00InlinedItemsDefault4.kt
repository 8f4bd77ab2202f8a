/*
 * Renders one row of a lazy team list. Given an index, it takes the TeamView at that position,
 * reads the team's pending check-in count and shows a TeamCard whose click reports the team id
 * through TeamCheckInScreenKtTeamList11311. Bits recording whether the scope and index arguments
 * changed are merged into the incoming flags, and the merged value decides whether the row body
 * runs or the previous content is kept.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.elberia.tiduan.core.team.TeamView

class TeamCheckInScreenKtTeamListLambda00InlinedItemsDefault4(
  private val items: List<Any?>,
  private val uiState: TeamListUiState,
  private val onSelectTeam: (String) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override operator fun invoke(
    p0: LazyItemScope,
    index: Int,
    p2: Composer,
    p3: Int
  ): Unit {
    // Mark which of the scope and index arguments changed since the last composition
    var currentCompositeKeyHash: Int = p3
    if ((p3 and 6) == 0) {
      currentCompositeKeyHash = currentCompositeKeyHash or (if (p2.changed(p0)) 4 else 2)
    }
    if ((p3 and 48) == 0) {
      currentCompositeKeyHash = currentCompositeKeyHash or (if (p2.changed(index)) 32 else 16)
    }
    // The first argument is false only when the masked flags equal 146. For example, with incoming
    // flags of 0 and neither argument changed, the flags become 2 or 16 = 18, which differs from
    // 146, so the row still runs.
    if (p2.shouldExecute((currentCompositeKeyHash and 147) != 146, currentCompositeKeyHash and 1)) {
      // The cast assumes every entry in items is a TeamView, and any other type throws a
      // ClassCastException.
      val team: TeamView = items.get(index) as TeamView
      p2.startReplaceGroup(-445506566)
      // Teams missing from the map show a pending count of 0.
      val pendingCount = uiState.pendingCheckInCountsByTeamId.get(team.id) ?: 0
      // Reuse the click handler until the callback or the team changes
      val invalid = p2.changed(onSelectTeam) or p2.changedInstance(team)
      var onClick = p2.rememberedValue()
      if (invalid || onClick === Composer.Empty) {
        onClick = TeamCheckInScreenKtTeamList11311(onSelectTeam, team)
        p2.updateRememberedValue(onClick)
      }
      TeamCard(
        pendingCount = pendingCount,
        team = team,
        onClick = onClick as () -> Unit
      )
      p2.endReplaceGroup()
    } else {
      // When the body is skipped, the TeamCard composed earlier is left as it is.
      p2.skipToGroupEnd()
    }
  }
}
