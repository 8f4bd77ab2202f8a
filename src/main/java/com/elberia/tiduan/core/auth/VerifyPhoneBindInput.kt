package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

/**
 * 校验“绑定手机号”验证码所需要的参数。
 * @property code 验证码。
 * @property phoneNumber 手机号。
 */
@Serializable
data class VerifyPhoneBindInput(
    val code: String,
    val phoneNumber: String,
)
