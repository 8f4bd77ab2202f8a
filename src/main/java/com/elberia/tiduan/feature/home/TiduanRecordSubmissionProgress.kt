/*
 * Maps a submission stage and optional fraction to a status label, appending a rounded percent
 * only when the fraction is finite.
 */
package com.elberia.tiduan.feature.home

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

data class TiduanRecordSubmissionProgress(
    val stage: TiduanRecordSubmissionStage,
    val progress: Double? = null,
) {
    val title: String
        get() = when (stage) {
            TiduanRecordSubmissionStage.PreparingVideo -> "视频压缩中"
            TiduanRecordSubmissionStage.UploadingCover -> "封面上传中"
            TiduanRecordSubmissionStage.UploadingVideo -> "视频上传中"
            TiduanRecordSubmissionStage.CreatingRecord -> "记录提交中"
        }

    /**
     * NaN or infinite progress gives null, so no percent shows; other values clamp to 0..1, so 1.3
     * becomes 1.0.
     */
    val normalizedProgress: Double?
        get() = progress?.takeIf(Double::isFinite)?.coerceIn(0.0, 1.0)

    /**
     * For example 0.456 becomes 45.6, rounds to 46 and reads "46%".
     */
    val percentText: String?
        get() = normalizedProgress?.times(100)?.roundToInt()?.let { "$it%" }

    val buttonText: String
        get() = percentText?.let { "$title $it" } ?: title

    companion object {
        /**
         * Photos win over video, so when both are true the start is UploadingCover with no
         * percent; video alone starts at 0%.
         */
        fun initial(hasPhotos: Boolean, hasVideo: Boolean): TiduanRecordSubmissionProgress =
            when {
                hasPhotos -> TiduanRecordSubmissionProgress(TiduanRecordSubmissionStage.UploadingCover)
                hasVideo -> TiduanRecordSubmissionProgress(TiduanRecordSubmissionStage.UploadingVideo, progress = 0.0)
                else -> TiduanRecordSubmissionProgress(TiduanRecordSubmissionStage.CreatingRecord)
            }
    }
}
