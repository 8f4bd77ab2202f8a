/*
 * Three statistics time spans, Day, Week and Month, declared in that order.
 */
package com.elberia.tiduan.feature.profile

enum class ProfileStatsPeriod {
    Day,
    Week,
    Month,
}
