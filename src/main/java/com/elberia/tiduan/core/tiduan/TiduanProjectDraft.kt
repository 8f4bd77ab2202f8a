/*
 * Holds an editable exercise project form and turns it into create or update payloads.
 * normalized() uses TiduanProjectRules to coerce the type, unit, compare direction and media into
 * allowed combinations, then normalizes each variant against the variant units for the final type.
 * validationMessage() returns the first problem as a user-facing string, or null when there is
 * none. The validated*Payload methods run the two in that order and throw IllegalArgumentException
 * carrying the message, so payloads are built only from the normalized copy.
 */
package com.elberia.tiduan.core.tiduan

data class TiduanProjectDraft(
    val id: String? = null,
    val allowNegativeResultValue: Boolean = false,
    val compareDirection: String = "higher_better",
    val exerciseType: String = "measurement",
    val iconPresetId: String = "",
    val isActive: Boolean = true,
    val name: String = "",
    val recognitionType: String? = null,
    val recordMediaType: String = "video_or_photo",
    val resultUnitCode: String? = "count",
    val sortOrder: Int = 0,
    val variants: List<TiduanProjectVariantDraft> = emptyList(),
) {
    val trimmedName: String
        get() = name.trim()

    val nameWeightedLength: Int
        get() = TiduanProjectRules.weightedNameLength(trimmedName)

    /**
     * True only when recognitionType is non-null and has an entry in recognitionConstraints, so an
     * unknown id leaves the draft unlocked.
     */
    val isRecognitionLocked: Boolean
        get() = recognitionType?.let { TiduanProjectRules.recognitionConstraints[it] } != null

    val allowedResultUnitCodes: List<String?>
        get() = TiduanProjectRules.allowedResultUnitCodes(exerciseType)

    val allowedVariantUnitCodes: List<String?>
        get() = TiduanProjectRules.allowedVariantUnitCodes(exerciseType, recognitionType)

    fun normalized(): TiduanProjectDraft {
        // An unrecognised type such as "foo" falls back to "measurement", and a matching
        // recognition constraint below still overrides it.
        var normalizedType = exerciseType.takeIf { it in TiduanProjectRules.exerciseTypes } ?: "measurement"
        var normalizedUnit = resultUnitCode
        var normalizedCompare = compareDirection
        var normalizedMedia = recordMediaType
        // A recognition constraint pins the type, compare direction, unit and media fields.
        recognitionType?.let { id ->
            TiduanProjectRules.recognitionConstraints[id]?.let { rule ->
                normalizedType = rule.exerciseType
                normalizedCompare = rule.compareDirection
                normalizedUnit = rule.resultUnitCode
                normalizedMedia = rule.recordMediaType
            }
        }
        val allowedUnits = TiduanProjectRules.allowedResultUnitCodes(normalizedType)
        // Unit and compare direction are reset together, so a leftover unit does not keep a
        // direction chosen for another type. For example, a "count" unit on a type whose allowed
        // list lacks it becomes that type's default unit with its default direction.
        if (normalizedUnit !in allowedUnits) {
            normalizedUnit = TiduanProjectRules.defaultResultUnitCode(normalizedType)
            normalizedCompare = TiduanProjectRules.defaultCompareDirection(normalizedType)
        }
        // A null unit always takes the type's default direction, even when the stored direction is
        // one of the valid values.
        if (normalizedUnit == null || normalizedCompare !in TiduanProjectRules.compareDirections) {
            normalizedCompare = TiduanProjectRules.defaultCompareDirection(normalizedType)
        }
        if (normalizedMedia !in TiduanProjectRules.recordMediaTypes) {
            normalizedMedia = "video_or_photo"
        }
        // Uses the already-normalized type, so variants are checked against the final type rather
        // than the one the user picked.
        val allowedVariantUnits = TiduanProjectRules.allowedVariantUnitCodes(normalizedType, recognitionType)
        return copy(
            exerciseType = normalizedType,
            resultUnitCode = normalizedUnit,
            compareDirection = normalizedCompare,
            recordMediaType = normalizedMedia,
            iconPresetId = iconPresetId.trim(),
            variants = variants.map { it.normalized(allowedVariantUnits) },
        )
    }

    /**
     * Checks run in a fixed order and the first failure wins, so an empty name is reported before
     * any unit or variant problem.
     */
    fun validationMessage(): String? {
        if (trimmedName.isEmpty()) return "请输入项目名称"
        if (iconPresetId.trim().isEmpty()) return "请选择项目图标"
        if (nameWeightedLength > TiduanProjectRules.MaxNameWeightedLength) return "项目名称不能超过 24 个字符权重"
        if (resultUnitCode !in allowedResultUnitCodes) return "成绩单位不符合当前项目类型"
        // At least one active variant is required, yet the loop below still validates every
        // variant, including inactive ones.
        if (variants.none { it.isActive }) return "至少添加一个子项"
        variants.forEach { variant ->
            variant.validationMessage()?.let { return it }
            if (variant.unitCode !in allowedVariantUnitCodes) return "子项单位不符合当前项目类型"
        }
        // Fires only when a known constraint exists and one of its bound fields differs, which
        // mainly catches drafts validated without calling normalized() first.
        recognitionType?.let { id ->
            TiduanProjectRules.recognitionConstraints[id]?.let { rule ->
                if (
                    exerciseType != rule.exerciseType ||
                    resultUnitCode != rule.resultUnitCode ||
                    recordMediaType != rule.recordMediaType
                ) {
                    return "智能识别绑定字段不一致"
                }
            }
        }
        return null
    }

    fun validatedCreatePayload(): TiduanUserExerciseProjectCreateInput {
        val normalized = normalized()
        // Validation runs on the normalized copy, so the rules quietly repair whatever they can,
        // and only what is still wrong throws.
        normalized.validationMessage()?.let { throw IllegalArgumentException(it) }
        return TiduanUserExerciseProjectCreateInput(
            normalized.allowNegativeResultValue,
            normalized.compareDirection,
            "user",
            normalized.exerciseType,
            normalized.iconPresetId,
            normalized.isActive,
            normalized.trimmedName,
            normalized.recognitionType,
            normalized.recordMediaType,
            normalized.resultUnitCode,
            normalized.sortOrder,
            emptyList(),
            normalized.variants.map { it.payload() },
        )
    }

    fun validatedUpdatePayload(): TiduanUserExerciseProjectUpdateInput {
        val normalized = normalized()
        normalized.validationMessage()?.let { throw IllegalArgumentException(it) }
        // The id is trimmed and must not be empty. Because it is checked after validation, a form
        // error is thrown in preference to a missing id.
        return TiduanUserExerciseProjectUpdateInput(
            normalized.id?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("Project ID must not be blank."),
            normalized.allowNegativeResultValue,
            normalized.compareDirection,
            "user",
            normalized.exerciseType,
            normalized.iconPresetId,
            normalized.isActive,
            normalized.trimmedName,
            normalized.recognitionType,
            normalized.recordMediaType,
            normalized.resultUnitCode,
            normalized.sortOrder,
            emptyList(),
            normalized.variants.map { it.payload() },
        )
    }

    /**
     * Copies an existing project view for editing. compareDirection is taken as its enum constant
     * name, and the result is not normalized here.
     */
    constructor(project: TiduanExerciseProjectView) : this(
        id = project.id,
        name = project.name,
        exerciseType = project.exerciseType,
        resultUnitCode = project.resultUnitCode,
        compareDirection = project.compareDirection.name,
        allowNegativeResultValue = project.allowNegativeResultValue,
        recordMediaType = project.recordMediaType,
        iconPresetId = project.iconPresetId,
        recognitionType = project.recognitionType,
        isActive = project.isActive,
        sortOrder = project.sortOrder,
        variants = project.variants.map { it.TiduanProjectVariantDraft() },
    )
}
