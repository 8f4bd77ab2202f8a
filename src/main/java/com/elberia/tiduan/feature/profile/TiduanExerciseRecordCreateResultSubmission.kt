/*
 * An immutable bundle of what a create-mode exercise result submits: text fields, chosen targets,
 * local photo and optional video drafts, and video timing.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.feature.home.TiduanHomePendingCheckInTaskTarget
import com.elberia.tiduan.feature.home.TiduanLocalPhotoDraft
import com.elberia.tiduan.feature.home.TiduanLocalVideoDraft
import com.elberia.tiduan.feature.home.TiduanVideoUploadDurationOption

/**
 * The match score, upload option and video are nullable, so a submission without them can be
 * expressed; both time fields are in milliseconds.
 */
internal data class TiduanExerciseRecordCreateResultSubmission(
    val coverFrameTimeMs: Long,
    val matchScoreInput: ProfileRecordEditMatchScoreInput?,
    val note: String,
    val photos: List<TiduanLocalPhotoDraft>,
    val resultText: String,
    val selectedTargets: List<TiduanHomePendingCheckInTaskTarget>,
    val selectedVideoUploadOption: TiduanVideoUploadDurationOption?,
    val variantId: String,
    val video: TiduanLocalVideoDraft?,
    val videoDurationMs: Long
)
