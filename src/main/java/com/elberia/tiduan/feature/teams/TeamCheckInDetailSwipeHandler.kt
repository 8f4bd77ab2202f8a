/*
 * Turns horizontal drags on the team check-in detail page into switches between neighbouring task
 * tabs. During a drag each delta is added to dragDistance, its sign picks the next or previous
 * direction, targetForDirection resolves the neighbour, and a rubber-banded translation is written
 * for drawing. All of this lives in the MutableState holders passed in, so whatever reads them
 * sees live values. On release a velocity-projected distance picks the direction and
 * settleTeamTaskSwipe finishes the move; on cancel the translation animates back to zero before
 * everything is reset.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * tabs, selectedDate and pageWidthPx are fixed at construction, so every target lookup and
 * threshold in one handler works from that snapshot.
 */
internal class TeamCheckInDetailSwipeHandler(
    private val velocityTracker: MutableState<VelocityTracker>,
    private val dragDistance: MutableFloatState,
    private val dragTranslation: MutableFloatState,
    private val activeDirection: MutableState<TeamTaskTabSwipeDirection?>,
    private val activeTarget: MutableState<TeamTaskTabSwipeTarget?>,
    private val pageWidthPx: Float,
    private val coroutineScope: CoroutineScope,
    private val tabs: List<TeamCheckInTaskBarTab>,
    private val selectedDate: String,
    private val onSelectFree: () -> Unit,
    private val onSelectTask: (String) -> Unit,
    private val onSetPendingSelection: (String?) -> Unit,
    private val onSetDate: (String) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The library calls onDragStart first, then onHorizontalDrag for each move, then either
        // onDragEnd or onDragCancel, so the reset in onDragStart makes each gesture start from
        // zero.
        detectHorizontalDragGestures(
            onDragStart = {
                velocityTracker.value = VelocityTracker()
                dragDistance.floatValue = 0f
                dragTranslation.floatValue = 0f
                activeDirection.value = null
                activeTarget.value = null
            },
            onDragEnd = {
                val velocityX = velocityTracker.value.calculateVelocity().x
                // 按松手速度预估滑动距离；已超过半页或预估不更远时沿用实际拖动距离
                var projectedDistance = dragDistance.floatValue + 0.2f * velocityX
                if (abs(dragDistance.floatValue) > 0.5f * pageWidthPx) {
                    // With pageWidthPx 1000 and a drag of -600, the drag alone is past half a
                    // page, so velocity is ignored and the projection stays -600.
                    projectedDistance = dragDistance.floatValue
                } else if (!(abs(projectedDistance) > abs(dragDistance.floatValue))) {
                    // A fling against the drag is ignored here: a drag of -100 with velocityX +400
                    // projects to -20, which is shorter, so -100 is kept and the direction stays
                    // next. Zero velocity also lands here.
                    projectedDistance = dragDistance.floatValue
                }
                val direction = if (projectedDistance < 0f) {
                    // A negative total means the finger moved left, which maps to next.
                    TeamTaskTabSwipeDirection.next
                } else {
                    // A projection of exactly zero falls here and resolves to previous.
                    TeamTaskTabSwipeDirection.previous
                }
                val target = targetForDirection(tabs, selectedDate, direction)
                val shouldCommit = teamDetailPagerShouldCommitSwipe(
                    dragDistance.floatValue,
                    velocityX,
                    pageWidthPx,
                    target != null,
                )
                coroutineScope.launch {
                    // The projection only chooses the direction; the commit decision uses the raw
                    // dragDistance and velocity. The settle is launched because onDragEnd cannot
                    // suspend.
                    settleTeamTaskSwipe(
                        transitionTarget = target,
                        shouldCommit = shouldCommit,
                        direction = direction,
                        pageWidthPx = pageWidthPx,
                        activeDirectionState = activeDirection,
                        activeTargetState = activeTarget,
                        dragTranslationState = dragTranslation,
                        tabs = tabs,
                        selectFreeTab = onSelectFree,
                        selectTask = onSelectTask,
                        setPendingTaskSelection = onSetPendingSelection,
                        setSelectedDate = onSetDate,
                        selectedDate = selectedDate,
                        dragDistanceState = dragDistance,
                        velocityTrackerState = velocityTracker,
                    )
                }
            },
            onDragCancel = {
                coroutineScope.launch {
                    // The animation starts from the rubber-banded translation on screen, not from
                    // the raw dragDistance.
                    val start = dragTranslation.floatValue
                    val duration = teamDetailPagerSettleAnimationDurationMillis(
                        start,
                        0f,
                        pageWidthPx,
                    )
                    // Each frame writes into dragTranslation so the page follows the animation.
                    // animate suspends until it ends, so the reset below runs only after the page
                    // is back at zero.
                    animate(
                        initialValue = start,
                        targetValue = 0f,
                        animationSpec = tween(
                            durationMillis = duration,
                            easing = FastOutSlowInEasing,
                        ),
                    ) { value, _ ->
                        dragTranslation.floatValue = value
                    }
                    resetTeamTaskTabSwipe(
                        dragDistanceState = dragDistance,
                        dragTranslationState = dragTranslation,
                        activeDirectionState = activeDirection,
                        activeTargetState = activeTarget,
                        velocityTrackerState = velocityTracker,
                    )
                }
            },
            onHorizontalDrag = { change, delta ->
                velocityTracker.value.addPosition(change.uptimeMillis, change.position)
                dragDistance.floatValue = dragDistance.floatValue + delta
                val direction = if (dragDistance.floatValue < 0f) {
                    // The direction follows the running total, not this delta, so a drag that
                    // crosses back over its start flips to previous and resolves a new target
                    // while the gesture is still going.
                    TeamTaskTabSwipeDirection.next
                } else {
                    TeamTaskTabSwipeDirection.previous
                }
                val target = targetForDirection(tabs, selectedDate, direction)
                activeDirection.value = direction
                activeTarget.value = target
                dragTranslation.floatValue =
                    teamDetailPagerRubberBandedTranslation(dragDistance.floatValue, target != null)
                change.consume()
            },
        )
    }
}
