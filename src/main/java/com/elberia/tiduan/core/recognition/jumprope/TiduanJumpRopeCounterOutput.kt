package com.elberia.tiduan.core.recognition.jumprope

/** Counter state produced for one update. */
data class TiduanJumpRopeCounterOutput(
    val count: Int,
    val diagnostics: TiduanJumpRopeCounterDiagnostics? = null,
    val didCountJump: Boolean,
    val didStartCounting: Boolean,
    val didStartPreparing: Boolean,
    val guideText: String,
    val isPersonDetected: Boolean,
    val phase: TiduanJumpRopeCounterPhase,
    val poseQuality: Double,
)
