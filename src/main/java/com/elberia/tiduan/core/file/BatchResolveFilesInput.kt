package com.elberia.tiduan.core.file

import kotlinx.serialization.Serializable

/**
 * Callers trim, drop blank and de-duplicate the ids before sending.
 */
@Serializable
data class BatchResolveFilesInput(val fileIds: List<String>)
