/*
 * Holds playback progress as a Float, the bar height in dp, a play-button flag and nullable time
 * text.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordVideoPlaybackPresentation(
    val progressBarHeightDp: Int,
    val progress: Float,
    val showPlayButton: Boolean,
    val timeBubbleText: String?,
)
