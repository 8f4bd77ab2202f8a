package com.elberia.tiduan.feature.teams

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TeamTaskFormSubmitRef(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    TeamTaskFormViewModel::class.java,
    "submit",
    "submit()V",
    0,
), Function0<Any?> {
    /**
     * The receiver is the ViewModel given to the constructor, and invoke forwards to it with no
     * arguments.
     */
    override fun invoke() {
        (receiver as TeamTaskFormViewModel).submit()
    }
}
