/*
 * Reflective property reference to the id of TiduanExerciseIconPresetView; get casts its receiver,
 * so any other receiver type throws ClassCastException.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanExerciseIconPresetView
import kotlin.jvm.internal.PropertyReference1Impl

private object TiduanExerciseIconPresetIdProperty : PropertyReference1Impl(
    TiduanExerciseIconPresetView::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as TiduanExerciseIconPresetView).id
}
