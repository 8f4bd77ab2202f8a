/*
 * Binds loadSelectedRecordTargetTeams of a ProfileViewModel as a zero-argument function value that
 * callers can invoke repeatedly.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.feature.profile.ProfileViewModel

@Suppress("unused")
internal class LoadSelectedRecordTargetTeamsReference(
    receiver: ProfileViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    ProfileViewModel::class.java,
    "loadSelectedRecordTargetTeams",
    "loadSelectedRecordTargetTeams()V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    /**
     * The arity 0 and the "()V" descriptor given to the base class describe exactly this call.
     */
    override operator fun invoke() {
        (receiver as ProfileViewModel).loadSelectedRecordTargetTeams()
    }
}
