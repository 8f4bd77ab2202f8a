package com.elberia.tiduan.core.recognition.jumprope

class TiduanJumpRopeCounter(
) {
    private enum class TakeoffTrigger { Body, Feet, Knees }

    // Body, knee and foot displacements of one frame, with the thresholds used to judge a takeoff.
    private data class TakeoffEvidence(
        val bodyDisplacement: Double,
        val bodyTakeoffThreshold: Double,
        val bodyTriggerDisplacement: Double,
        val feetNearBaseline: Boolean,
        val hasReliableFootBaseline: Boolean,
        val hasReliableKneeBaseline: Boolean,
        val landingThreshold: Double,
        val leftFootDisplacement: Double?,
        val leftKneeDisplacement: Double?,
        val rawBodyDisplacement: Double,
        val rightFootDisplacement: Double?,
        val rightKneeDisplacement: Double?,
        val strongFootThreshold: Double,
        val strongKneeThreshold: Double,
        val bodyRiseSinceLastFrame: Double?,
        val rawBodyRiseSinceLastFrame: Double?
    ) {
        val bothFeetStrong: Boolean
            get() = hasBothFootLift(strongFootThreshold)

        val bothKneesStrong: Boolean
            get() = hasBothKneeLift(strongKneeThreshold)

        /**
         * Body lift at 20% of the takeoff threshold, or one knee at half its strong threshold, is
         * enough.
         */
        val hasFootOffSupport: Boolean
            get() =
                bodyTriggerDisplacement >= bodyTakeoffThreshold * BodySupportRatio ||
                    hasKneeFootOffSupport

        val bothFeetConfirmedOff: Boolean
            get() = isConfirmedFootOff(leftFootDisplacement) && isConfirmedFootOff(rightFootDisplacement)

        /**
         * Body at 55% of the takeoff threshold, or both knees at 70% of their strong threshold.
         */
        val hasStrongBilateralFootTakeoffSupport: Boolean
            get() =
                bodyTriggerDisplacement >= bodyTakeoffThreshold * BilateralFootBodySupportRatio ||
                    hasBothKneeLift(strongKneeThreshold * BilateralFootKneeSupportRatio)

        /**
         * With knee support, a foot counts as off at 45% of the strong foot threshold, otherwise
         * at 85%. For example, a threshold of 0.10 gives 0.045 or 0.085.
         */
        private val confirmedFootOffThreshold: Double
            get() = if (hasKneeFootOffSupport) {
                strongFootThreshold * KneeSupportedFootOffRatio
            } else {
                strongFootThreshold * UnsupportedFootOffRatio
            }

        private val hasKneeFootOffSupport: Boolean
            get() = hasAnyKneeLift(strongKneeThreshold * KneeSupportRatio)

        /**
         * A null displacement counts as no lift.
         */
        fun hasAnyFootLift(threshold: Double): Boolean =
            leftFootDisplacement?.let { it >= threshold } == true ||
                rightFootDisplacement?.let { it >= threshold } == true

        fun hasAnyKneeLift(threshold: Double): Boolean =
            leftKneeDisplacement?.let { it >= threshold } == true ||
                rightKneeDisplacement?.let { it >= threshold } == true

        fun hasBothKneeLift(threshold: Double): Boolean =
            leftKneeDisplacement?.let { it >= threshold } == true &&
                rightKneeDisplacement?.let { it >= threshold } == true

        fun hasBothFootLift(threshold: Double): Boolean =
            leftFootDisplacement?.let { it >= threshold } == true &&
                rightFootDisplacement?.let { it >= threshold } == true

        /**
         * Needs body or knee support as well as the foot's own lift, so a lone foot twitch is
         * never confirmed. A missing displacement is never off.
         */
        private fun isConfirmedFootOff(displacement: Double?): Boolean =
            hasFootOffSupport && displacement?.let { it >= confirmedFootOffThreshold } == true

        /**
         * Either foot may be the primary one; the other need only reach the supporting threshold.
         */
        fun hasBilateralFootSupport(primaryThreshold: Double, supportingThreshold: Double): Boolean {
            val left = leftFootDisplacement ?: return false
            val right = rightFootDisplacement ?: return false
            return (left >= primaryThreshold && right >= supportingThreshold) ||
                (right >= primaryThreshold && left >= supportingThreshold)
        }

        /**
         * One foot must pass the primary threshold and both must clear the noise floor. If either
         * foot is missing, this is false.
         */
        fun hasPlausibleAnyFootLift(primaryThreshold: Double, groundedNoiseFloor: Double): Boolean {
            val left = leftFootDisplacement ?: return false
            val right = rightFootDisplacement ?: return false
            return (left >= primaryThreshold || right >= primaryThreshold) &&
                left >= groundedNoiseFloor &&
                right >= groundedNoiseFloor
        }

        companion object {
            const val BodySupportRatio = 0.20
            const val KneeSupportRatio = 0.50
            const val KneeSupportedFootOffRatio = 0.45
            const val UnsupportedFootOffRatio = 0.85
            const val BilateralFootBodySupportRatio = 0.55
            const val BilateralFootKneeSupportRatio = 0.70
        }
    }

    private companion object {
    }
}
