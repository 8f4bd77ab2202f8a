package com.elberia.tiduan.feature.profile

/** Presentation model for the profile gender selection dialog. */
data class GenderSelectionPresentation(
    val title: String,
    val options: List<GenderSelectionOptionPresentation>,
    val cancelTitle: String
)
