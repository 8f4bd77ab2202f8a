/*
 * Wraps a single visibility flag for the membership loading state.
 */
package com.elberia.tiduan.feature.profile

internal data class PersonalMembershipLoadingPresentation(
    val isVisible: Boolean
)
