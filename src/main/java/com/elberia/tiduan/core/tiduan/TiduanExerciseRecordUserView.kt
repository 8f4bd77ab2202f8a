package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

/**
 * 练习记录中的用户信息。
 */
@Serializable
data class TiduanExerciseRecordUserView(
    val avatarFileId: String?,
    val avatarUrl: String?,
    val email: String,
    val id: String,
    val name: String,
)
