/*
 * Maps UI roles onto palette colors, so screens choose a color by its meaning rather than its hue.
 * Several roles share one color: link is tint, highlight and success use the same dark green,
 * borderSubtle and surfaceMuted share gray, and textPrimary and surfaceDark share black.
 */
package com.elberia.tiduan.core.design

object TiduanSemanticColor {
    val textPrimary = TiduanPalette.black
    val textSecondary = TiduanPalette.lightBlack
    val surfaceLight = TiduanPalette.lightGray
    val surfaceDark = TiduanPalette.black
    val surfaceCard = TiduanPalette.white
    val textInverse = TiduanPalette.white
    val skyBackgroundTop = TiduanPalette.skyBlue
    val skyBackgroundBottom = TiduanPalette.lightSkyBlue
    val tint = TiduanPalette.blue
    val link = tint
    val error = TiduanPalette.red
    val warning = TiduanPalette.orange
    val highlight = TiduanPalette.brandDarkGreen
    val success = TiduanPalette.brandDarkGreen
    val borderSubtle = TiduanPalette.gray
    val surfaceMuted = TiduanPalette.gray
}
