/*
 * Serializable unit record with its own and base codes, dimension, decimal places and a text
 * conversion factor to base.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class UnitView(
    val baseCode: String,
    val code: String,
    val decimalPlaces: Int,
    val dimension: String,
    val factorToBase: String,
    val name: String,
)
