package com.elberia.tiduan.feature.profile

/**
 * Holds the header's display name with its ordered action and metadata-pill presentations.
 */
internal data class ProfileHomeHeaderPresentation(
    val actions: List<ProfileHomeHeaderActionPresentation>,
    val metadataPills: List<ProfileHomeMetadataPillPresentation>,
    val name: String,
)
