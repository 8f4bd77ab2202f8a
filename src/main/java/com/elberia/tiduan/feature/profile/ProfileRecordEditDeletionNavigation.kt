/*
 * Pairs a pop-up-to route string with a flag saying whether the pop is inclusive.
 */
package com.elberia.tiduan.feature.profile

internal data class ProfileRecordEditDeletionNavigation(
    val inclusive: Boolean,
    val popUpToRoute: String,
)
