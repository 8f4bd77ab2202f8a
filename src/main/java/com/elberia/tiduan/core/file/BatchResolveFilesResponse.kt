package com.elberia.tiduan.core.file

import kotlinx.serialization.Serializable

/**
 * One entry per requested file, keyed by BatchResolvedFileView.fileId.
 */
@Serializable
data class BatchResolveFilesResponse(val files: List<BatchResolvedFileView>)
