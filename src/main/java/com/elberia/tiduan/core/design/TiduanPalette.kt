/*
 * Fixed brand, neutral and accent colors, each written as a fully opaque ARGB literal. The
 * semantic color roles take their values from here, so changing a value here recolors every role
 * that uses it.
 */
package com.elberia.tiduan.core.design

import androidx.compose.ui.graphics.Color

object TiduanPalette {
    val brandDarkGreen = Color(0xFF48C400)
    val brandGreen = Color(0xFFA3FF38)
    val brandLightGreen = Color(0xFFC0FF9F)

    val white = Color(0xFFFFFFFF)
    val black = Color(0xFF1B2226)
    val lightBlack = Color(0xFF6F7479)
    val gray = Color(0xFFD7DBDE)
    val lightGray = Color(0xFFF0F3F5)

    val red = Color(0xFFFF3030)
    val pinkRed = Color(0xFFF44859)
    val orange = Color(0xFFFF7E14)
    val blue = Color(0xFF0E9EFF)

    val skyBlue = Color(0xFF7CDAFC)
    val lightSkyBlue = Color(0xFFEDF9F5)

    val weChatGreen = Color(0xFF14B333)
}
