/*
 * Holds what the jump rope camera overlay shows: countdown, timer and guide texts, the count and
 * its badge, the standing guide prompt, target progress, and person detection.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeCounterPhase
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeTargetProgress

data class TiduanJumpRopeOverlayState(
    val countdownText: String,
    val phase: TiduanJumpRopeCounterPhase?,
    val guideText: String,
    val recognizedCount: Int,
    val shouldShowCountBadge: Boolean,
    val shouldShowStandingGuide: Boolean,
    val standingGuidePrompt: String,
    val targetProgress: TiduanJumpRopeTargetProgress?,
    val timerText: String?,
    val isPersonDetected: Boolean
)
