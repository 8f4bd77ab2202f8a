/*
 * Bundles the formatted text and resolved media for one profile record into one immutable value;
 * the nullable fields mark parts that may be absent.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordDetailPresentation(
    val coverMedia: ProfileRecordResolvedMedia?,
    val currentRecordText: String?,
    val imageMedia: List<ProfileRecordResolvedMedia>,
    val mediaRows: List<String>,
    val noteText: String,
    val recordLabelText: String?,
    val recordedAtText: String,
    val scoreText: String,
    val sourceText: String,
    val title: String,
    val videoMedia: ProfileRecordResolvedMedia?,
    val videoUnavailableSubtitle: String?,
    val videoUnavailableTitle: String?
)
