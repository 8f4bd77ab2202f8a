package com.elberia.tiduan.core.recognition.jumprope

class TiduanJumpRopeCounter {
    private companion object

    private enum class TakeoffTrigger {
        Body,
        Feet,
        Knees
    }

    private sealed interface MotionState {
        data object Ready : MotionState

        /**
         * Both non-ready states record when the takeoff started, in milliseconds held as a Double,
         * and which trigger fired it.
         */
        data class WaitingForTakeoffDrop(
            val startedAtMs: Double,
            val trigger: TakeoffTrigger,
        ) : MotionState

        data class CountedTakeoff(
            val startedAtMs: Double,
            val trigger: TakeoffTrigger,
        ) : MotionState
    }

    /**
     * rawValue repeats each case name in lower camel case.
     */
    private enum class SuppressedTakeoffReason(val rawValue: String) {
        BelowTakeoffThreshold("belowTakeoffThreshold"),
        BodyTriggerDisabled("bodyTriggerDisabled"),
        FeetNearBaseline("feetNearBaseline"),
        MinimumJumpInterval("minimumJumpInterval"),
        ReliableFootBaseline("reliableFootBaseline"),
        ReliableKneeBaseline("reliableKneeBaseline"),
    }

    // Either a trigger (accepted) or a reason (suppressed) is set, never both.
    private data class TakeoffDecision(
        val suppressedReason: SuppressedTakeoffReason?,
        val trigger: TakeoffTrigger?,
    ) {
        /**
         * Build decisions through these factories rather than the constructor, so exactly one of
         * the two fields is set.
         */
        companion object {
            fun accepted(trigger: TakeoffTrigger): TakeoffDecision = TakeoffDecision(null, trigger)

            fun suppressed(reason: SuppressedTakeoffReason): TakeoffDecision {
                return TakeoffDecision(reason, null)
            }
        }
    }
}
