/*
 * One selectable win/draw/loss choice with its label, value text and selected flag.
 */
package com.elberia.tiduan.feature.profile

data class ProfileRecordEditWinDrawLossOptionPresentation(
    val isSelected: Boolean,
    val label: String,
    val valueText: String,
)
