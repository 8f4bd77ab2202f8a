/*
 * Six project editor choosers, from icon through record media type.
 */
package com.elberia.tiduan.feature.home

internal enum class TiduanProjectEditorChooser {
    Icon,
    RecognitionType,
    ExerciseType,
    ResultUnit,
    CompareDirection,
    RecordMediaType,
}
