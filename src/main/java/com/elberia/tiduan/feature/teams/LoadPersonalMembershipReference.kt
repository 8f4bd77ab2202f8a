/*
 * Binds loadPersonalMembership of a ProfileViewModel as a one-argument function that takes a
 * Boolean refresh flag.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.feature.profile.ProfileViewModel

@Suppress("unused")
internal class LoadPersonalMembershipReference(
    receiver: ProfileViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    ProfileViewModel::class.java,
    "loadPersonalMembership",
    "loadPersonalMembership(Z)V",
    0
), kotlin.jvm.functions.Function1<Boolean, Any?> {
    /**
     * The flag is forwarded as is, and loadPersonalMembership decides what it changes.
     */
    override operator fun invoke(refresh: Boolean) {
        (receiver as ProfileViewModel).loadPersonalMembership(refresh)
    }
}
