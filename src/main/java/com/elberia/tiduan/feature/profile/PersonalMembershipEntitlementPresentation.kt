/*
 * Bundles four display strings describing one membership entitlement and its validity.
 */
package com.elberia.tiduan.feature.profile

internal data class PersonalMembershipEntitlementPresentation(
    val title: String,
    val entitlementName: String,
    val validityLabel: String,
    val validityText: String
)
