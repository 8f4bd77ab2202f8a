package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

/**
 * 校验“解绑手机号”验证码所需要的参数。
 * @property code 验证码。
 */
@Serializable
data class VerifyPhoneUnbindInput(
    val code: String,
)
