package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

/**
 * 表示用户的角色类型。
 */
@Serializable(with = UserRoleSerializer::class)
enum class UserRole {
    /**
     * 普通用户。
     */
    user,

    /**
     * 管理员。
     */
    admin,

    /**
     * 未知角色（服务端返回了当前客户端未识别的枚举值）。
     */
    unknown,
}
