/*
 * Binds clearPersonalMembershipPaymentResult of a ProfileViewModel as a zero-argument function
 * value, declared in this package although its target sits in the profile feature.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.feature.profile.ProfileViewModel

@Suppress("unused")
internal class ClearPersonalMembershipPaymentResultReference(
    receiver: ProfileViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    ProfileViewModel::class.java,
    "clearPersonalMembershipPaymentResult",
    "clearPersonalMembershipPaymentResult()V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    /**
     * Every call forwards to the same bound ProfileViewModel instance, and this object keeps no
     * state of its own.
     */
    override operator fun invoke() {
        (receiver as ProfileViewModel).clearPersonalMembershipPaymentResult()
    }
}
