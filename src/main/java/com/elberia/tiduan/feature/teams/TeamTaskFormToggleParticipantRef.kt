package com.elberia.tiduan.feature.teams

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TeamTaskFormToggleParticipantRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    TeamTaskFormViewModel::class.java,
    "toggleParticipant",
    "toggleParticipant(Ljava/lang/String;)V",
    0,
), Function1<String, Any?> {
    /**
     * Passes the user id on unchanged, and the ViewModel decides what toggling does.
     */
    override fun invoke(userId: String) {
        (receiver as TeamTaskFormViewModel).toggleParticipant(userId)
    }
}
