package com.elberia.tiduan.feature.teams

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TeamTaskFormRetryProjectLoadRef(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    TeamTaskFormViewModel::class.java,
    "retryProjectLoad",
    "retryProjectLoad()V",
    0,
), Function0<Any?> {
    /**
     * Casts the bound receiver; a receiver of any other type throws ClassCastException here.
     */
    override fun invoke() {
        (receiver as TeamTaskFormViewModel).retryProjectLoad()
    }
}
