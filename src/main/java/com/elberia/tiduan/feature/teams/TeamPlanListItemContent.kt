/*
 * Draws one entry of a lazy list of team check-in plans as a TeamPlanRow. Each call reads the plan
 * at the given index and asks the team whether the current user may manage it. It marks the row as
 * deleting when the shared UI state names the plan's id. Delete and edit callbacks are built and
 * remembered only for users who may manage the plan, and the delete callback writes the plan id
 * into the deletionTarget state that the caller owns.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.canManageCheckInItem
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView

// Renders one plan row of the team plan list; delete and edit actions are only offered to users who may manage the plan.
class TeamPlanListItemContent(
    private val items: List<Any?>,
    private val team: TeamView,
    private val currentUserId: String?,
    private val uiState: TeamPlanListUiState,
    private val deletionTarget: MutableState<String?>,
    private val onEditPlan: (TiduanCheckInPlanView) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        val item = p1
        val index = p2
        val composer = p3
        var dirty = p4
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // The bits in mask 6 carry the caller's change information for the item scope; when they
        // are empty, the composer is asked, and 4 (changed) or 2 (unchanged) is recorded. The next
        // line does the same for the index with 32 or 16.
        if ((p4 and 6) == 0) dirty = dirty or if (composer.changed(item)) 4 else 2
        if ((p4 and 48) == 0) dirty = dirty or if (composer.changed(index)) 32 else 16
        // The body is skipped only when the masked flags equal 146; for example, p4 = 0 with both
        // arguments unchanged gives dirty = 18, and 18 and 147 = 18, so the row still runs.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Every element of items must be a TiduanCheckInPlanView, or this cast throws.
            val plan = items[index] as TiduanCheckInPlanView
            composer.startReplaceGroup(1099146917)
            sourceInformation(composer, "CN(plan)*279@10851L760:TeamPlanScreens.kt#ielbon")
            // When this is false, both actions below become null, so the row offers neither delete
            // nor edit.
            val canManage = team.canManageCheckInItem(currentUserId, plan.creator.id)
            val deleting = uiState.deletingPlanId == plan.id
            TeamPlanRow(canManage, deleting, if (canManage) {
                composer.startReplaceGroup(1099550877)
                sourceInformation(composer, "283@11095L28")
                sourceInformationMarkerStart(composer, 2113680509, "CC(remember):TeamPlanScreens.kt#9igjgp")
                // The lambda is rebuilt only when deletionTarget or the plan instance changes;
                // otherwise the stored instance is reused, so the row gets the same callback
                // across recompositions.
                val invalid = composer.changed(deletionTarget) or composer.changedInstance(plan)
                val it = composer.rememberedValue()
                if (invalid || it === Composer.Empty) {
                    val value: () -> Unit = {
                        deletionTarget.value = plan.id
                    }
                    composer.updateRememberedValue(value)
                    value
                } else {
                    it as () -> Unit
                }.also {
                    sourceInformationMarkerEnd(composer)
                    composer.endReplaceGroup()
                }
            } else {
                // This empty group keeps each branch in its own group, so toggling canManage
                // replaces a group rather than shifting remembered slots.
                composer.startReplaceGroup(1099655285)
                composer.endReplaceGroup()
                null
            }, if (canManage) {
                composer.startReplaceGroup(1099788709)
                sourceInformation(composer, "288@11335L20")
                sourceInformationMarkerStart(composer, 2113688181, "CC(remember):TeamPlanScreens.kt#9igjgp")
                val invalid = composer.changed(onEditPlan) or composer.changedInstance(plan)
                val it = composer.rememberedValue()
                if (invalid || it === Composer.Empty) {
                    val value: () -> Unit = {
                        onEditPlan(plan)
                    }
                    composer.updateRememberedValue(value)
                    value
                } else {
                    it as () -> Unit
                }.also {
                    sourceInformationMarkerEnd(composer)
                    composer.endReplaceGroup()
                }
            } else {
                composer.startReplaceGroup(1099885429)
                composer.endReplaceGroup()
                null
            }, plan, true, null, false, composer, 196608, 192)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the item's previous output is kept.
            composer.skipToGroupEnd()
        }
    }
}
