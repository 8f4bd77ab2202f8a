/*
 * Steps a record submission can report while it is in progress.
 */
package com.elberia.tiduan.feature.home

enum class TiduanRecordSubmissionStage {
    PreparingVideo,
    UploadingCover,
    UploadingVideo,
    CreatingRecord,
}
