/*
 * Lists the win/draw/loss options under a title, with an optional error text.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordEditWinDrawLossPresentation(
    val errorText: String?,
    val options: List<ProfileRecordEditWinDrawLossOptionPresentation>,
    val title: String,
)
