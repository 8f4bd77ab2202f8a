/*
 * Ends a horizontal swipe across the team task tab bar and across days. targetForDirection picks
 * the landing target first, and returns null for a day wrap onto a date that
 * isValidTeamCheckInDetailDateString rejects. settleTeamTaskSwipe then animates
 * dragTranslationState either to a page edge or back to zero. On commit it calls
 * applyTeamTaskTabTarget. Last, it calls resetTeamTaskTabSwipe to clear the shared drag,
 * direction, target and velocity state.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.util.VelocityTracker

/**
 * Finishes a tab swipe: when committing, slides to the neighbouring page and applies the target;
 * otherwise animates back to rest. The drag state is reset afterwards in both cases.
 */
internal suspend fun settleTeamTaskSwipe(
    transitionTarget: TeamTaskTabSwipeTarget?,
    shouldCommit: Boolean,
    direction: TeamTaskTabSwipeDirection,
    pageWidthPx: Float,
    activeDirectionState: MutableState<TeamTaskTabSwipeDirection?>,
    activeTargetState: MutableState<TeamTaskTabSwipeTarget?>,
    dragTranslationState: MutableFloatState,
    tabs: List<TeamCheckInTaskBarTab>,
    selectFreeTab: () -> Unit,
    selectTask: (String) -> Unit,
    setPendingTaskSelection: (String?) -> Unit,
    setSelectedDate: (String) -> Unit,
    selectedDate: String,
    dragDistanceState: MutableFloatState,
    velocityTrackerState: MutableState<VelocityTracker>
) {
    // A null target, such as one refused by targetForDirection, springs back even when
    // shouldCommit is true.
    if (transitionTarget != null && shouldCommit) {
        activeDirectionState.value = direction
        activeTargetState.value = transitionTarget
        // The content slides a full page against the swipe: with pageWidthPx 1080, next ends at
        // -1080 and any other direction ends at +1080.
        val targetOffset = if (direction == TeamTaskTabSwipeDirection.next) -pageWidthPx else pageWidthPx
        // animate suspends until the tween ends, so the selection or date changes only after the
        // slide finishes. Each frame writes its value back into dragTranslationState.
        animate(
            initialValue = dragTranslationState.floatValue,
            targetValue = targetOffset,
            animationSpec = tween(
                durationMillis = teamDetailPagerSettleAnimationDurationMillis(
                    currentOffset = dragTranslationState.floatValue,
                    targetOffset = targetOffset,
                    pageWidth = pageWidthPx
                ),
                easing = FastOutSlowInEasing
            )
        ) { value, _ ->
            dragTranslationState.floatValue = value
        }
        // Uses the tabs and selectedDate passed in when settling began, not values that may have
        // changed during the animation.
        applyTeamTaskTabTarget(
            tabs = tabs,
            selectFreeTab = selectFreeTab,
            selectTask = selectTask,
            setPendingTaskSelection = setPendingTaskSelection,
            setSelectedDate = setSelectedDate,
            selectedDate = selectedDate,
            target = transitionTarget
        )
    } else {
        animate(
            initialValue = dragTranslationState.floatValue,
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = teamDetailPagerSettleAnimationDurationMillis(
                    currentOffset = dragTranslationState.floatValue,
                    targetOffset = 0f,
                    pageWidth = pageWidthPx
                ),
                easing = FastOutSlowInEasing
            )
        ) { value, _ ->
            dragTranslationState.floatValue = value
        }
    }
    // Runs after either animation completes, and returns the offset to 0 even after a committed
    // slide to a page edge.
    resetTeamTaskTabSwipe(
        dragDistanceState = dragDistanceState,
        dragTranslationState = dragTranslationState,
        activeDirectionState = activeDirectionState,
        activeTargetState = activeTargetState,
        velocityTrackerState = velocityTrackerState
    )
}

/**
 * Inside the bar the neighbouring tab is selected; a wrap moves the date by dayOffsetDelta and
 * starts the new day on its free check-in tab.
 */
internal fun applyTeamTaskTabTarget(
    tabs: List<TeamCheckInTaskBarTab>,
    selectFreeTab: () -> Unit,
    selectTask: (String) -> Unit,
    setPendingTaskSelection: (String?) -> Unit,
    setSelectedDate: (String) -> Unit,
    selectedDate: String,
    target: TeamTaskTabSwipeTarget
) {
    // A zero delta keeps the current date, so only the tab changes.
    if (target.dayOffsetDelta == 0) {
        // When no task id matches the selection, the free tab is chosen instead of a task.
        val taskId = teamTaskBarTaskIdForSelection(tabs, target.selection)
        if (taskId == null) selectFreeTab() else selectTask(taskId)
        return
    }
    // The pending selection is cleared and the free tab chosen before the date moves, so the date
    // change is the last call made.
    setPendingTaskSelection(null)
    selectFreeTab()
    // The new date string comes from teamDetailDateString applied to selectedDate with
    // dayOffsetDelta.
    setSelectedDate(teamDetailDateString(selectedDate, target.dayOffsetDelta))
}

internal fun resetTeamTaskTabSwipe(
    dragDistanceState: MutableFloatState,
    dragTranslationState: MutableFloatState,
    activeDirectionState: MutableState<TeamTaskTabSwipeDirection?>,
    activeTargetState: MutableState<TeamTaskTabSwipeTarget?>,
    velocityTrackerState: MutableState<VelocityTracker>
) {
    dragDistanceState.floatValue = 0f
    dragTranslationState.floatValue = 0f
    activeDirectionState.value = null
    activeTargetState.value = null
    // A fresh tracker drops the velocity samples of the finished gesture, so the next swipe starts
    // empty.
    velocityTrackerState.value = VelocityTracker()
}

/**
 * The tab the swipe would land on, or null when it would leave the dates that can be picked.
 */
internal fun targetForDirection(
    tabs: List<TeamCheckInTaskBarTab>,
    selectedDate: String,
    direction: TeamTaskTabSwipeDirection
): TeamTaskTabSwipeTarget? {
    // The current index and tabs.lastIndex let the resolver decide whether the move stays inside
    // the bar or wraps to another day.
    val target = resolveTeamTaskTabSwipeTarget(teamTaskBarSelectedIndex(tabs), direction, tabs.lastIndex)
    if (target.dayOffsetDelta == 0) return target
    // A wrap is kept only if the shifted date string is valid; otherwise null is returned.
    return target.takeIf {
        isValidTeamCheckInDetailDateString(teamDetailDateString(selectedDate, target.dayOffsetDelta))
    }
}
