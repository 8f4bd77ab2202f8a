package com.elberia.tiduan.core.recognition.jumprope

class TiduanJumpRopeCounter {

    /**
     * Each raw value is the case name with a lower-case first letter; keep them in step when
     * renaming.
     */
    private enum class SuppressedTakeoffReason(val rawValue: String) {
        BelowTakeoffThreshold("belowTakeoffThreshold"),
        BodyTriggerDisabled("bodyTriggerDisabled"),
        FeetNearBaseline("feetNearBaseline"),
        MinimumJumpInterval("minimumJumpInterval"),
        ReliableFootBaseline("reliableFootBaseline"),
        ReliableKneeBaseline("reliableKneeBaseline")
    }

    private enum class TakeoffTrigger {
        Body,
        Feet,
        Knees
    }

    /**
     * Preparing holds both its start and end time, in milliseconds as Double.
     */
    private sealed interface FlowState {
        data object DetectingPerson : FlowState
        data class Preparing(val startedAtMs: Double, val endsAtMs: Double) : FlowState
        data class Counting(val startedAtMs: Double) : FlowState
    }

    /**
     * Per-joint displacements and the rises since the last frame are nullable, so readers must
     * handle absent values.
     */
    private data class MotionFrameState(
        val bodyDisplacement: Double,
        val feetNearBaseline: Boolean,
        val kneeAssistedFootTakeoff: Boolean,
        val kneeTakeoffThreshold: Double,
        val landingThreshold: Double,
        val leftFootDisplacement: Double?,
        val leftKneeDisplacement: Double?,
        val rawBodyDisplacement: Double,
        val rawBodyRiseSinceLastFrame: Double?,
        val bodyRiseSinceLastFrame: Double?,
        val returnCandidate: Boolean,
        val rightFootDisplacement: Double?,
        val rightKneeDisplacement: Double?,
        val suppressedTakeoffReason: SuppressedTakeoffReason?,
        val takeoffThreshold: Double,
        val takeoffTrigger: TakeoffTrigger?
    )
}
