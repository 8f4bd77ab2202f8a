/*
 * Holds a record score section's display strings; the nullable fields may be absent.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordScoreSectionPresentation(
    val currentRecordText: String?,
    val displayTimeText: String,
    val iconAsset: String?,
    val matchScoreText: String?,
    val recordLabelText: String?,
    val scoreText: String,
    val title: String
)
