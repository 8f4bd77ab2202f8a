package com.elberia.tiduan.feature.teams

/**
 * unitCode and value are optional; isDefault decides TeamTaskFormProjectOption.defaultVariant.
 */
data class TeamTaskFormVariantOption(
    val id: String,
    val name: String,
    val isDefault: Boolean,
    val unitCode: String? = null,
    val value: Double? = null,
)
