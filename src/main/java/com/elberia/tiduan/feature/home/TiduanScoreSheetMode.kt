/*
 * Describes which score input applies: signed decimal numbers, or times in an optional unit.
 */
package com.elberia.tiduan.feature.home

internal sealed interface TiduanScoreSheetMode {
    data class Number(
        val allowsNegative: Boolean,
        val decimalPlaces: Int
    ) : TiduanScoreSheetMode

    data class Time(
        val unitCode: String?
    ) : TiduanScoreSheetMode
}
