/*
 * Holds a title, a nullable management notice and a list of note strings.
 */
package com.elberia.tiduan.feature.profile

internal data class PersonalMembershipPurchaseInformationPresentation(
    val title: String,
    val managementNotice: String?,
    val notes: List<String>
)
