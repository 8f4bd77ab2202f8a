/*
 * Holds the fixed rule set for one recognition type of exercise project.
 */
package com.elberia.tiduan.core.tiduan

data class TiduanProjectRecognitionConstraint(
    val compareDirection: String,
    val exerciseType: String,
    val recordMediaType: String,
    val resultUnitCode: String,
    val variantUnitCodes: List<String?>,
)
