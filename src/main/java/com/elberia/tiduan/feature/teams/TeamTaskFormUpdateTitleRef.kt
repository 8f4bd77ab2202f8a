package com.elberia.tiduan.feature.teams

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TeamTaskFormUpdateTitleRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    TeamTaskFormViewModel::class.java,
    "updateTitle",
    "updateTitle(Ljava/lang/String;)V",
    0,
), Function1<String, Any?> {
    /**
     * Forwards the string as given, with no trimming or checks here.
     */
    override fun invoke(value: String) {
        (receiver as TeamTaskFormViewModel).updateTitle(value)
    }
}
