/*
 * Pairs a missing-products message with the title for a reload action.
 */
package com.elberia.tiduan.feature.profile

internal data class PersonalMembershipMissingProductsPresentation(
    val message: String,
    val reloadTitle: String
)
