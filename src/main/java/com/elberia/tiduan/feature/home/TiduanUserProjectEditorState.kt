/*
 * Holds the project editor's draft, the loading and saving flags, and the lookup data it needs. It
 * derives the selected icon preset, whether saving is allowed, and the name-length warning from
 * those fields.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.tiduan.TiduanExerciseIconPresetView
import com.elberia.tiduan.core.tiduan.TiduanProjectDraft
import com.elberia.tiduan.core.tiduan.UnitView

data class TiduanUserProjectEditorState(
    val draft: TiduanProjectDraft = TiduanProjectDraft(),
    val editingProjectId: String? = null,
    val errorMessage: String? = null,
    val hasExerciseRecords: Boolean = false,
    val iconPresets: List<TiduanExerciseIconPresetView> = emptyList(),
    val isLoadingIconPresets: Boolean = false,
    val isLoadingUnits: Boolean = false,
    val isSaving: Boolean = false,
    val units: List<UnitView> = emptyList(),
    val variantExerciseRecordCounts: Map<String, Int> = emptyMap()
) {
    /**
     * Null when the presets are empty or none has the draft's iconPresetId.
     */
    val selectedIconPreset: TiduanExerciseIconPresetView?
        get() = iconPresets.firstOrNull { it.id == draft.iconPresetId }

    /**
     * Validates the normalized draft, not the raw one. Save stays blocked while presets load, but
     * loading units does not block it.
     */
    val canSave: Boolean
        get() = !isSaving && !isLoadingIconPresets && draft.normalized().validationMessage() == null

    /**
     * The message reports the draft's weighted name length against 24, with Chinese characters
     * counted as 3.
     */
    val nameLengthWarningText: String
        get() = "项目名称已超过长度限制（${draft.nameWeightedLength}/24，中文按 3 个字符计算）。"
}
