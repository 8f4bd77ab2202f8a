package com.elberia.tiduan.feature.teams

data class TeamTaskFormProjectOption(
    val creatorType: String,
    val iconAsset: String? = null,
    val id: String,
    val name: String,
    val variants: List<TeamTaskFormVariantOption>,
) {
    val isUserCreated: Boolean get() = creatorType == "user"

    /**
     * Prefers the first variant flagged default, else the first variant in the list, and gives
     * null when the list is empty.
     */
    fun defaultVariant(): TeamTaskFormVariantOption? =
        variants.firstOrNull { it.isDefault } ?: variants.firstOrNull()
}
