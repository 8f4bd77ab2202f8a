package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.UserGender

/** One gender option rendered by the profile gender dialog. */
data class GenderSelectionOptionPresentation(
    val gender: UserGender,
    val title: String,
    val showsIcon: Boolean
)
