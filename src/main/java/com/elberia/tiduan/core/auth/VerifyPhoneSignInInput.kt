package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

/**
 * 校验“登录/注册”验证码所需要的参数。
 * @property code 验证码。
 * @property phoneNumber 手机号。
 */
@Serializable
data class VerifyPhoneSignInInput(
    val code: String,
    val phoneNumber: String,
)
