/*
 * Holds a project variant's identifier and display name as a serializable value.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInProjectVariantSummaryView(
    val id: String,
    val name: String,
)
