/*
 * Sorts subscription plan views in ascending order of personalMembershipPlanSortKey; compareValues
 * puts null keys first.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView

internal class ProfileMembershipPlanSortComparator<T : TiduanSubscriptionPlanView> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues(
            personalMembershipPlanSortKey(first),
            personalMembershipPlanSortKey(second),
        )
    }
}
