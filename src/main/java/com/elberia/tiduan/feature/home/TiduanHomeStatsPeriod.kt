/*
 * Names the three spans a stats detail can cover: day, week and month.
 */
package com.elberia.tiduan.feature.home

enum class TiduanHomeStatsPeriod {
    Day,
    Week,
    Month
}
