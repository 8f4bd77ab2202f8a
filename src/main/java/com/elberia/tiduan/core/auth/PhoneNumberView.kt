package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

/**
 * 手机号视图（用于展示脱敏号码 + 国家码）。
 *
 * @property countryCode 国家码。
 * @property e164Masked E.164 格式的脱敏字符串。
 * @property nationalNumberMasked 本地号码脱敏字符串。
 */
@Serializable
data class PhoneNumberView(
    val countryCode: String,
    val e164Masked: String,
    val nationalNumberMasked: String,
)
