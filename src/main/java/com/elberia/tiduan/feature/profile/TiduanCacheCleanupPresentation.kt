/*
 * Holds a prompt's text and the labels for three choices: keep recent, delete all, or cancel.
 */
package com.elberia.tiduan.feature.profile

data class TiduanCacheCleanupPresentation(
    val title: String,
    val message: String,
    val keepRecentTitle: String,
    val deleteAllTitle: String,
    val cancelTitle: String
)
