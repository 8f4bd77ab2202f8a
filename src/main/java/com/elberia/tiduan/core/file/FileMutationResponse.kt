/*
 * Serializable response that wraps a single FileView, serialized under the property name file.
 */
package com.elberia.tiduan.core.file

import kotlinx.serialization.Serializable

@Serializable
data class FileMutationResponse(val file: FileView)
