/*
 * Converts variant views into editable drafts and supplies the Han-character test used by
 * TiduanProjectRules.weightedNameLength.
 */
@file:JvmName("TiduanProjectRulesKt")

package com.elberia.tiduan.core.tiduan

internal fun TiduanExerciseProjectVariantView.TiduanProjectVariantDraft(): TiduanProjectVariantDraft {
    return TiduanProjectVariantDraft(
        id = id,
        isActive = isActive,
        name = name,
        unitCode = unitCode,
        value = value,
    )
}

/**
 * CJK Extension A, Unified Ideographs and Compatibility Ideographs blocks, all inside the Basic
 * Multilingual Plane.
 */
private val HanCharacterRanges = arrayOf(
    '\u3400'..'\u4DBF',
    '\u4E00'..'\u9FFF',
    '\uF900'..'\uFAFF',
)

internal fun Char.isHanCharacter(): Boolean {
    return HanCharacterRanges.any { range -> this in range }
}
