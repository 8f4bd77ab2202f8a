/*
 * Holds the text shown on a phone verification sheet; only bindNotice may be null.
 */
package com.elberia.tiduan.feature.profile

data class PhoneVerificationSheetPresentation(
    val title: String,
    val primaryActionTitle: String,
    val cancelTitle: String,
    val phoneLabel: String,
    val codeLabel: String,
    val bindNotice: String?,
    val boundPhoneDisplay: String,
    val codeFooter: String
)
