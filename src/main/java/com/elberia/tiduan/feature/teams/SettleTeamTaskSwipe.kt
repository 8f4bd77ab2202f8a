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
private suspend fun settleTeamTaskSwipe(
    transitionTarget: TeamTaskTabSwipeTarget?,
    shouldCommit: Boolean,
    direction: TeamTaskTabSwipeDirection,
    pageWidthPx: Float,
    activeDirectionState: MutableState<TeamTaskTabSwipeDirection>,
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
    // Committing needs both a target and shouldCommit. A null target always springs back, whatever
    // shouldCommit says.
    if (transitionTarget != null && shouldCommit) {
        // Direction and target are set before the slide so they hold for the whole animation.
        activeDirectionState.value = direction
        activeTargetState.value = transitionTarget
        // next moves content one full page width to the left; any other direction moves it right.
        val targetOffset = if (direction == TeamTaskTabSwipeDirection.next) -pageWidthPx else pageWidthPx
        // Duration is derived from the current offset, the target offset and the page width.
        // animate suspends until the slide ends.
        animate(
            initialValue = dragTranslationState.floatValue,
            targetValue = targetOffset,
            animationSpec = tween(
                durationMillis = teamDetailPagerSettleAnimationDurationMillis(
                    currentOffsetPx = dragTranslationState.floatValue,
                    targetOffsetPx = targetOffset,
                    pageWidthPx = pageWidthPx
                ),
                easing = FastOutSlowInEasing
            )
        ) { value, _ ->
            dragTranslationState.floatValue = value
        }
        // The selection changes only after the slide has completed.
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
        // Cancel path: the drag offset animates back to zero.
        animate(
            initialValue = dragTranslationState.floatValue,
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = teamDetailPagerSettleAnimationDurationMillis(
                    currentOffsetPx = dragTranslationState.floatValue,
                    targetOffsetPx = 0f,
                    pageWidthPx = pageWidthPx
                ),
                easing = FastOutSlowInEasing
            )
        ) { value, _ ->
            dragTranslationState.floatValue = value
        }
    }
    // Runs on both paths after the animation, clearing the drag, direction, target and velocity
    // state.
    resetTeamTaskTabSwipe(
        dragDistanceState = dragDistanceState,
        dragTranslationState = dragTranslationState,
        activeDirectionState = activeDirectionState,
        activeTargetState = activeTargetState,
        velocityTrackerState = velocityTrackerState
    )
}
