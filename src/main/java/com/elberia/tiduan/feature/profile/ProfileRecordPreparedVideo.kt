/*
 * Pairs a prepared video file with a forceMp4 flag, and is visible only inside this file.
 */
package com.elberia.tiduan.feature.profile

import java.io.File

private data class ProfileRecordPreparedVideo(
    val file: File,
    val forceMp4: Boolean,
)
