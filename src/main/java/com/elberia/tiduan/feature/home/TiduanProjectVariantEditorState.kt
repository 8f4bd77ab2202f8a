package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanProjectVariantDraft

/** 项目变体编辑状态，保留变体的来源下标。 */
internal data class TiduanProjectVariantEditorState(
    val index: Int?,
    val variant: TiduanProjectVariantDraft,
)
