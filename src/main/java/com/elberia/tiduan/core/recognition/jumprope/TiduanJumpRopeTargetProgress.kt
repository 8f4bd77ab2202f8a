/*
 * Target, recognized and remaining counts; complete only when remaining equals exactly zero.
 */
package com.elberia.tiduan.core.recognition.jumprope

data class TiduanJumpRopeTargetProgress(
    val targetCount: Int,
    val recognizedCount: Int,
    val remainingCount: Int
) {
    val isComplete: Boolean get() = remainingCount == 0
}
