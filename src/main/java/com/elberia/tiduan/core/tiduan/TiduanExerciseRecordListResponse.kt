/*
 * Holds one page of exercise records with paging counts; no field has a default, so decoding fails
 * when any key is absent.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanExerciseRecordListResponse(
    val page: Int,
    val pageSize: Int,
    val records: List<TiduanExerciseRecordView>,
    val total: Int,
    val totalPages: Int,
)
