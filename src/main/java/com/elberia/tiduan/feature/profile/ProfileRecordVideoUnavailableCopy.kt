/*
 * Holds a title and a subtitle that defaults to null, so callers may pass only the title.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordVideoUnavailableCopy(
    val title: String,
    val subtitle: String? = null,
)
