package com.elberia.tiduan.feature.teams

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the signature (Z)V match the single Boolean parameter and the void return.
 */
internal class TeamTaskFormSetRequiresMediaEvidenceRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    TeamTaskFormViewModel::class.java,
    "setRequiresMediaEvidence",
    "setRequiresMediaEvidence(Z)V",
    0,
), Function1<Boolean, Any?> {
    override fun invoke(value: Boolean) {
        (receiver as TeamTaskFormViewModel).setRequiresMediaEvidence(value)
    }
}
